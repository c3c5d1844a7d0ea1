/*
 * Runs Connection against a live cluster at a fixed ZooKeeper host and port. It checks that
 * create() fills the configuration and that isConnected() changes once a configuration exists, and
 * it stores, removes and rewrites named entries through save, delete and edit.
 */
package com.welderio.hbaseclient.core;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

public class ConnectionTest {

	private String host = "cluster-node.example";
	private String port = "2181";
	
	public void testcreate(){
		Connection connection = new Connection(host,port);
		connection.create();
		// create() copies the constructor's host and port into the ZooKeeper keys.
		Assert.assertEquals(host, connection.getConfig().get("hbase.zookeeper.quorum"));
		Assert.assertEquals(port,connection.getConfig().get("hbase.zookeeper.property.clientPort"));
	}
	
	public void testisConnected() throws Exception{
		Connection connection = new Connection(host,port);
		// Before create() the config is null, so the probe returns false without contacting
		// anything. After create() it is true only if the cluster reports a region server.
		Assert.assertTrue(connection.isConnected()==false);
		connection.create();
		Assert.assertTrue(connection.isConnected());
	}
	
	public void testsave() throws Exception{
		Connection connection = new Connection(host , port);
		connection.setName("connection12");
		connection.setZookeeperHost(host);
		connection.setZookeeperPort(port);
		
		connection.save();
		
	}
	
	public void testdelete() throws Exception{
		Connection connection = new Connection(host , port);
		connection.setName("connection8");
		
		connection.delete();
		
	}
	
	public void testedit() throws Exception{
		Connection connection = new Connection(host , port);
		connection.setName("connection5");
		connection.setZookeeperHost("other-node.example");
		connection.setZookeeperPort("2181");
		
		// Removes the entry "connection5" and saves it again with the new ZooKeeper host.
		connection.edit();
	}
	
	public void testsave1() throws Exception{
		Connection connection = new Connection(host , port);
		connection.setName("connection9");
		connection.setZookeeperHost(host);
		connection.setZookeeperPort(port);
		
		Map<String, String> maps = new HashMap<String,String>();
		maps.put("key1", "value1");
		maps.put("key2", "value2");
		maps.put("key3", "value3");
		connection.save();
		
	}
	
	public void testsave2() throws Exception{
		Connection connection = new Connection(host , port);
		connection.setName("connection11");
		connection.setZookeeperHost(host);
		connection.setZookeeperPort(port);
		// Both addresses are set here, so save() takes its first branch.
		connection.setJobTrackerHostPort("hdfs://cluster-node.example:9001");
		connection.setNameNodeHostPort("hdfs://cluster-node.example:9000");
		
		connection.save();
		
	}
}
