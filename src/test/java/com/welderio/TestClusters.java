package com.welderio;

import com.welderio.hbase.bulkload.HBaseDriver;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.stubs.SchemaServlet;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.mapreduce.JarFinder;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MiniMRCluster;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.cloud.ClusterState;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkStateReader;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The real HBase (with ZooKeeper and HDFS), YARN MapReduce and SolrCloud, started in this JVM once,
 * on first use, and shared by every test.
 */
public final class TestClusters {

	/**
	 * Set on the first get and never cleared, not even by stop.
	 */
	private static TestClusters instance;

	private final HBaseTestingUtility hbase = new HBaseTestingUtility();
	private final MiniMRCluster mapReduce;
	private final MiniSolrCloudCluster solr;
	private final JobConf jobConf;
	private final String jarPath;

	/**
	 * synchronized, so concurrent first calls start the clusters only once; if the constructor
	 * fails, instance stays null and the next call tries again.
	 */
	public static synchronized TestClusters get() throws Exception {
		if (instance == null) {
			instance = new TestClusters();
		}
		return instance;
	}

	private TestClusters() throws Exception {
		hbase.startMiniCluster(1);
		String nameNode = hbase.getConfiguration().get(Connection.nameNodeHostPortString);
		mapReduce = new MiniMRCluster(1, nameNode, 1, null, null, new JobConf(hbase.getConfiguration()));
		// Carries the ResourceManager and job history addresses that connection() copies.
		jobConf = mapReduce.createJobConf();
		SortedMap<ServletHolder, String> servlets = new TreeMap<ServletHolder, String>();
		servlets.put(new ServletHolder(SchemaServlet.class), "/schema/*");
		// solr.xml must be at the root of the test class path, or getResource returns null and the
		// constructor fails.
		solr = new MiniSolrCloudCluster(1, "/solr", new File(TestClusters.class.getResource("/solr.xml").toURI()), servlets, null);
		// the job jar holds the project's classes; tasks take the rest through addDependencyJars
		jarPath = JarFinder.getJar(HBaseDriver.class);
	}

	/** A Connection built the way a caller builds one, from the clusters' addresses. */
	public Connection connection() {
		Configuration conf = hbase.getConfiguration();
		Connection connection = new Connection(conf.get(Connection.zookeeperHostString), conf.get(Connection.zookeeperPortString));
		connection.setNameNodeHostPort(conf.get(Connection.nameNodeHostPortString));
		connection.setRmAddressHostPort(jobConf.get(Connection.RMAddressHostPortString));
		connection.setRmSchedulerAddressHostPort(jobConf.get(Connection.RMSchedulerAddressHostPortString));
		connection.setRmResourceTrackerAddressHostPort(jobConf.get(Connection.RMResourceTrackerAddressHostPortString));
		connection.setRmAdminAddressHostPort(jobConf.get(Connection.RMAdminAddressHostPortString));
		connection.setMrJobhistoryAddress(jobConf.get(Connection.MRJobhistoryAddress));
		connection.setSolrZKHosts(solrZkHosts());
		// Coprocessor jars go under the HDFS URI of the NameNode; one bulkload test sets this to
		// null to make the job driver fail.
		connection.setRegisterCoprocessorHdfsPath(connection.getNameNodeHostPort() + "/welderio/coprocessor");
		connection.setMaps(taskSettings());
		connection.create();
		return connection;
	}

	/**
	 * Task JVMs get this JVM's --add-opens and, as on any mini cluster, its class path; job history
	 * goes where the history server reads it.
	 */
	private Map<String, String> taskSettings() {
		// Starts from a fixed heap and appends each --add- argument of this JVM, such as an
		// --add-opens flag, so task JVMs open the same modules.
		StringBuilder opens = new StringBuilder("-Xmx512m");
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("--add-")) {
				opens.append(' ').append(arg);
			}
		}
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("yarn.app.mapreduce.am.command-opts", opens.toString());
		maps.put("mapreduce.map.java.opts", opens.toString());
		maps.put("mapreduce.reduce.java.opts", opens.toString());
		// a failing task fails its job at once
		maps.put("mapreduce.map.maxattempts", "1");
		maps.put("mapreduce.reduce.maxattempts", "1");
		// Matches keys by prefix, so mapreduce.jobhistory.address and every other
		// mapreduce.jobhistory.* key are copied along with the staging dir and the minicluster
		// flag.
		for (Map.Entry<String, String> entry : jobConf) {
			if (StringUtils.startsWithAny(entry.getKey(), new String[] {"mapreduce.jobhistory.", "yarn.app.mapreduce.am.staging-dir", "yarn.is.minicluster"})) {
				maps.put(entry.getKey(), entry.getValue());
			}
		}
		return maps;
	}

	public IndexConnectionInfo indexConnection() throws Exception {
		return IndexConnectionFactory.createCloudSolrConnection(solrZkHosts());
	}

	/** Waits, a bounded while, until every replica of a newly created collection is active. */
	public void awaitCollection(String collection) throws Exception {
		// The ZooKeeper session and connect timeouts are 30000 ms each.
		ZkStateReader reader = new ZkStateReader(solrZkHosts(), 30000, 30000);
		reader.createClusterStateWatchersAndUpdate();
		// At most 300 polls 200 ms apart, about one minute; if the collection is still not active,
		// the method returns anyway without an error.
		for (int i = 0; i < 300 && !active(reader, collection); i++) {
			Thread.sleep(200);
		}
		reader.close();
	}

	private static boolean active(ZkStateReader reader, String collection) throws Exception {
		// Forces a fresh read of the cluster state from ZooKeeper on each poll.
		reader.updateClusterState(true);
		ClusterState state = reader.getClusterState();
		if (!state.hasCollection(collection)) {
			return false;
		}
		for (Slice slice : state.getCollection(collection).getSlices()) {
			for (Replica replica : slice.getReplicas()) {
				// A replica counts only if its state is active and its node is live; a collection
				// whose slices hold no replicas passes.
				if (!ZkStateReader.ACTIVE.equals(replica.getStr(ZkStateReader.STATE_PROP)) || !state.liveNodesContain(replica.getNodeName())) {
					return false;
				}
			}
		}
		return true;
	}

	public String solrZkHosts() {
		return solr.getZkServer().getZkAddress();
	}

	public String jarPath() {
		return jarPath;
	}

	public HBaseTestingUtility hbase() {
		return hbase;
	}

	public void stop() throws Exception {
		solr.shutdown();
		mapReduce.shutdown();
		hbase.shutdownMiniCluster();
	}
}
