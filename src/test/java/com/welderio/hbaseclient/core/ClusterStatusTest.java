/*
 * Checks, against the shared test clusters, that a jar can be uploaded to HDFS and that the HBase
 * and Hadoop status readers describe a single-node cluster. Both tests take their Connection from
 * TestClusters.get(), so that cluster must already be running. The upload test asserts the target
 * is absent first, so against the same cluster it can pass only once.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.TestClusters;
import com.welderio.hbaseclient.core.status.HBaseStatus;
import com.welderio.hbaseclient.core.status.HadoopStatus;

import org.apache.hadoop.hbase.util.VersionInfo;
import org.junit.Test;

public class ClusterStatusTest {

	@Test
	public void uploadJarToHdfs() throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		HDFSOperation hdfs = new HDFSOperation(connection);
		// The target is the name node address with an absolute path appended to it.
		String target = connection.getNameNodeHostPort() + "/welderio/status/upload.jar";
		assertFalse(hdfs.exists(target));
		hdfs.uploadJar(clusters.jarPath(), target);
		assertTrue(hdfs.exists(target));
	}

	@Test
	public void hbaseAndHadoopStatus() throws Exception {
		Connection connection = TestClusters.get().connection();
		HBaseStatus hbase = new HBaseStatus(connection);
		assertEquals(1, hbase.getRegionServerSize());
		assertEquals(1, hbase.getRegionServerName().size());
		assertEquals(0, hbase.getDeadServers());
		assertTrue(hbase.getDeadServerNames().isEmpty());
		assertEquals(VersionInfo.getVersion(), hbase.getHBaseVersion());
		// The single region server also hosts the master, so the master host text must begin with
		// that server's name.
		assertTrue(hbase.getMasterHost().startsWith(hbase.getRegionServerName().get(0)));
		// Only a lower bound is checked because other tests add tables to the same cluster.
		assertTrue(hbase.getRegionsCount() >= 2);

		HadoopStatus hadoop = new HadoopStatus(connection);
		assertEquals(1, hadoop.getTaskTrackers());
		assertEquals(0, hadoop.getBlacklistedTrackers());
		assertEquals(1, hadoop.getDatanodeInfo().length);
		assertTrue(hadoop.getCapacity(0) > 0);
		assertFalse(hadoop.isDecommissioned(0));
		// Index 0 picks the only data node, and its report text must contain its own host name.
		assertTrue(hadoop.getDatanodeReport(0).contains(hadoop.getHostName(0)));
	}
}
