/*
 * Saves one connection with null ZooKeeper host and port plus job tracker, name node and metastore
 * values, then deletes the file. There are no assertions, so the test passes unless an exception
 * is thrown.
 */
package com.welderio.hbaseclient.core;

import java.io.File;

import org.junit.Test;

public class HostInfoXmlTest {

	@Test
	public void testSave() throws Exception {
		File connectionPath= new File("/home/user1/connection100.xml");
		HostInfoXml saveXML=new HostInfoXml(connectionPath.getAbsolutePath());
		
		saveXML.saveXml("SAMPLE", null, null, "hdfs://cluster-node.example:9001", "hdfs://cluster-node.example:9000",null,
				"mysql","/home/user1/mysql.jar","jdbc:mysql//cluster-node.example:3306/meta_store","com.myql.jdb",
				"root","PASSWORD_PLACEHOLDER","default");
		
 		if(connectionPath.exists())
			connectionPath.delete();
	}

}
