/*
 * Integration test that toggles an HBase table named preSplit_test with two column families. Each
 * run creates the table with five split keys when it is absent and removes it when it is present,
 * so successive runs alternate between the two outcomes.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Before;
import org.junit.Test;

public class BulkloadTest {

	@Before
	public void setUp() throws Exception {

	}

	@Test
	public void test() throws IOException {
		// Connection settings come from ServerInfo, and the config for HBaseAdmin is read only
		// after create().
		Connection connection = new Connection(ServerInfo.getHBaseZookeeperHost(), ServerInfo.getHBaseZookeeperPort());
		connection.setNameNodeHostPort(ServerInfo.getHDFSServerURL());
		connection.create();
		
		String tableName = "preSplit_test";
		Configuration config = connection.getConfig();
		HBaseAdmin hbaseAdmin = new HBaseAdmin(config);
		HTableDescriptor htableDescriptor = new HTableDescriptor(Bytes.toBytes(tableName));
		
		MetaColumnFamily cf1 = new MetaColumnFamily("cf1");
		HColumnDescriptor hColumnDescriptor = cf1.add();
		htableDescriptor.addFamily(hColumnDescriptor);
		
		MetaColumnFamily cf2 = new MetaColumnFamily("cf2");
		hColumnDescriptor = cf2.add();
		htableDescriptor.addFamily(hColumnDescriptor);

		// Five split keys "1" to "5" give the table six regions from the start.
		byte[][] splits = new byte[][] { Bytes.toBytes("1"), Bytes.toBytes("2"), Bytes.toBytes("3"),
				Bytes.toBytes("4"), Bytes.toBytes("5") };

		boolean exists = hbaseAdmin.tableExists(tableName);

		// creates the pre-split table if missing, otherwise drops it
		if (!exists) {
			hbaseAdmin.createTable(htableDescriptor, splits);
		} else {
			// HBase deletes only a disabled table, hence the disable first.
			hbaseAdmin.disableTable(tableName);
			hbaseAdmin.deleteTable(tableName);
		}
		hbaseAdmin.close();
	}
}
