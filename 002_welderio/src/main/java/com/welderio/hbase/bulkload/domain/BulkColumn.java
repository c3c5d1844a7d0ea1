/*
 * Parses a column spec of the form family:qualifier into the byte arrays HBase needs, and records
 * whether this column supplies the row key.
 */
package com.welderio.hbase.bulkload.domain;

import org.apache.hadoop.hbase.util.Bytes;

public class BulkColumn {
	private String name;
	private boolean isKey;
	private boolean existFamily ;
	private byte[] columnFamily;
	private byte[] qualifier;
	
	public BulkColumn (String name, boolean isKey) {
		this.name = name;
		this.isKey = isKey;
		String[] columnQualifierStr = this.name.split(":");
		columnFamily = Bytes.toBytes(columnQualifierStr[0]);

		// Only a name with exactly one colon gets a qualifier. "cf:q" gives family cf and
		// qualifier q. Both "cf" and "a:b:c" keep their first part as the family, get an empty
		// qualifier, and have existFamily false.
		if (columnQualifierStr.length == 2) {
			qualifier = Bytes.toBytes(columnQualifierStr[1]);
			existFamily = true;
		} else {
			existFamily = false;
			qualifier = "".getBytes();
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public boolean isKey() {
		return this.isKey;
	}

	public byte[] getColumnFamily() {
		return columnFamily;
	}

	public byte[] getQualifier() {
		return qualifier;
	}
	public boolean isExistFamily(){
		return existFamily;
	}
	
}
