/*
 * Both tests build a host/port Connection with name node and job tracker addresses and call
 * create() first, because HDFSOperation reads getConfig().
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;

import org.junit.Assert;

public class HDFSOperationTest {
	public void uploadJartest() throws IOException{
		
		Connection connection = new Connection("cluster-node.example","2181");
		connection.setNameNodeHostPort("hdfs://cluster-node.example:9000");
		connection.setJobTrackerHostPort("hdfs://cluster-node.example:9001");
		
		connection.create();
		
		HDFSOperation hdfs = new HDFSOperation(connection);
		
		// Copies a local jar to the HDFS root.
		hdfs.uploadJar("/home/sampleuser/eclipse/test1.jar", "hdfs://cluster-node.example:9000/");
	}
	
	public void existstest() throws IOException{
		
		Connection connection = new Connection("cluster-node.example","2181");
		connection.setNameNodeHostPort("hdfs://cluster-node.example:9000");
		connection.setJobTrackerHostPort("hdfs://cluster-node.example:9001");
		
		connection.create();
		
		HDFSOperation hdfs = new HDFSOperation(connection);
		// This only passes once uploadJartest has put test1.jar at the root.
		Assert.assertTrue(hdfs.exists("hdfs://cluster-node.example:9000/test1.jar"));
		
	}

}
