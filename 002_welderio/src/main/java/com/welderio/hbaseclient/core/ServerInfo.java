package com.welderio.hbaseclient.core;

/**
 * Fixed cluster endpoints used by the client and the tests.
 */
public class ServerInfo {
	// for mapreduce job result URL
	public static String getHDFSServerURL() {
		return "hdfs://hbase-master.example:9000";
	}
	
	// for zookeeper url 
	public static String getHBaseZookeeperHost() {
		return "hbase-master.example";
	}
	
	// for zookeeper port
	public static String getHBaseZookeeperPort() {
		return "2181";
	}
}
