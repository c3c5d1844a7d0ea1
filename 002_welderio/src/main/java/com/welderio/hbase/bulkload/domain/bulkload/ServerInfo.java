/*
 * Fixed host, port and HDFS URL values that BulkloadTest uses to open its Connection; every method
 * returns a constant string.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

public class ServerInfo {

	public static String getHDFSServerURL() {
		return "hdfs://server-host.example:9000";
	}
	
	public static String getHDFSServerPort() {
		return "9000";
	}
	
	public static String getHBaseZookeeperHost() {
		return "server-host.example";
	}

	public static String getHBaseZookeeperPort() {
		return "2181";
	}

	public static String getServerHostName() {
		return "server-host.example";
	}
}
