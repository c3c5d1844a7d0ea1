package com.welderio.hbaseclient.core;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSOperation {
	
	private Connection connection;
	
	public HDFSOperation (Connection connection){
		this.connection = connection;
	}
	
	/**
	 * Reads connection.getConfig(), so create() or the Configuration constructor must come first.
	 * The FileSystem is closed after the copy, whether or not it succeeded.
	 */
	public void uploadJar(String srcPath , String desPath) throws IOException{
		
		Configuration conf = this.connection.getConfig();
		
		FileSystem fs = FileSystem.get(conf);
		
		Path src = new Path(srcPath);
		Path dst = new Path(desPath);
		
		try {
			fs.copyFromLocalFile(src, dst);
		} finally {
			fs.close();
		}

	}

	/**
	 * Writes the connection's name-node address into its shared config before the lookup. The
	 * FileSystem obtained here is left open.
	 */
	public boolean exists(String path) throws IOException{
		Configuration conf = this.connection.getConfig();
		conf.set(Connection.nameNodeHostPortString, this.connection.getNameNodeHostPort());
		
		FileSystem fs = FileSystem.get(conf);
		
		return fs.exists(new Path(path));
	}
}
