/*
 * Reads one HBase row from the table that HareTable exposes through getHTable(), optionally
 * limited to one column family. String row keys and family names become bytes through
 * Bytes.toBytes, which encodes them as UTF-8. The byte-array constructors use the given array as
 * it is, and query() builds a new Get on each call.
 */
package com.welderio.hbaseclient.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class GetOneData {
	private final Log logger = LogFactory.getLog(this.getClass().getName());
	
	private HareTable hareTable = null;
	private byte[] rowkeyByte = null;
	private byte[] columnFamily = null;
	
	public GetOneData(HareTable hareTable,String rowkey){
		this.hareTable = hareTable;
		this.rowkeyByte = Bytes.toBytes(rowkey); 
	}
	
	public GetOneData(HareTable hareTable,byte[] rowkey){
		this.hareTable = hareTable;
		this.rowkeyByte = rowkey;
	}
	
	public GetOneData(HareTable hareTable,String rowkey,String columnFamily){
		this.hareTable = hareTable;
		this.rowkeyByte = Bytes.toBytes(rowkey);
		this.columnFamily = Bytes.toBytes(columnFamily);
	}
	
	public GetOneData(HareTable hareTable,byte[] rowkey,String columnFamily){
		this.hareTable = hareTable;
		this.rowkeyByte = rowkey;
		this.columnFamily = Bytes.toBytes(columnFamily);
	}
	
    /**
     * Without a family, every column of the row is fetched. For a missing row, HBase returns an
     * empty Result rather than null.
     */
    public Result query() throws Exception{
      
        Get get = new Get(this.rowkeyByte);
        
        if (this.columnFamily != null)
        	get.addFamily(this.columnFamily);
        
        return hareTable.getHTable().get(get);
    }
    
}
