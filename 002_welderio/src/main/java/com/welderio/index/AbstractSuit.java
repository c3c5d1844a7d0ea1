/*
 * Static helpers shared by tests. One builds an HBase Connection with HDFS, resource-manager,
 * MapReduce-framework and job-history settings, then calls create(). The others build Solr
 * connection info, either for a single node or for a cloud setup from a one-entry host:port list.
 */
package com.welderio.index;

import com.welderio.hbaseclient.core.Connection;

import java.util.ArrayList;

public abstract class AbstractSuit {
	
	
	
	// hbase connection
	public static Connection getConnection(){
		Connection connection = new Connection("hadoop-node.example", "2181");
		//Set configuration file
		connection.setNameNodeHostPort("hdfs://hadoop-node.example:9000");
		connection.setRmAddressHostPort("hadoop-node.example:8032");
		connection.setRmSchedulerAddressHostPort("hadoop-node.example:8030");
		connection.setRmResourceTrackerAddressHostPort("hadoop-node.example:8031");	
		connection.setRmAdminAddressHostPort("hadoop-node.example:8033");
		connection.setRmMRFrameWorkName("yarn");
		connection.setMrJobhistoryAddress("hadoop-node.example:10020");
		connection.setYarnNodeManagerAuxServices("mapreduce_shuffle");
		// create() is called only after all the settings above are applied, and the connection is
		// returned after that call.
		connection.create();
		return connection;
	}
	
	// get single Solr node manager
	public static IndexConnectionInfo getIndexConnectionBySingleNode(){
		return IndexConnectionFactory.createSingleSolrConnection("solr-host.example", "8983");
	}
	
	// get cloud Solr node manager
	public static IndexConnectionInfo getIndexConnectionByCluster() throws Exception{
		return IndexConnectionFactory.createCloudSolrConnection(new ArrayList<String>(){{
			add("solr-host.example:9983");
		}});
	}
	
}
