/*
 * Bundles what one bulk-load job needs: the load type, source file, target table and column
 * layout, plus job settings such as jar paths, timestamp, the bad-line policy and the index flag.
 * The constructor fixes the job settings and builds the BulkColumns. The file and table are
 * attached later through assignFile and asignTable, so getBulkFile and getBulkTable return null
 * until then.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.io.compress.Compression;

public class BulkloadDelivery {
	/**
	 * The choice between the two load paths is stored as given and read back through
	 * getBulkloadType.
	 */
	public static enum BulkloadType {
		HBASE, HFILE
	}

	private BulkloadType bulkloadType;
	private BulkFile bulkFile;
	private BulkTable bulkTable;
	private BulkColumns bulkColumns;
	private boolean skipBadLine;
	private String jarPath ;
	private String indexJarPath;
	private String keyDesignRule;
	private String jobName ;
	private long timestamp;
	private String bkResultFilePath;
	private boolean doIndexJob;
	
	public BulkloadDelivery(BulkloadType bulkloadType, List<BulkColumn> columns,
			String keyDesignRule , boolean skipBadline ,
			long timestamp, String jarPath ,String indexJarPath,String jobName ,String resultFilePath, boolean doIndexJob) {
		this.bulkloadType = bulkloadType;
		this.skipBadLine = skipBadline;
		this.timestamp = timestamp;
		this.jarPath = jarPath;
		this.indexJarPath = indexJarPath;
		this.bulkColumns = new BulkColumns(columns);
		this.keyDesignRule = keyDesignRule;
		this.jobName = jobName;
		this.bkResultFilePath=resultFilePath;
		this.doIndexJob = doIndexJob;
	}

	
	
	/**
	 * Leaves every field at its default, including a null bulkColumns and a doIndexJob of false.
	 */
	public BulkloadDelivery(){}
	
	public void assignFile(Connection connection , BulkFile.BulkFileType fileType, BulkFile.BulkFileLocation fileLocation,
			String filePath, String outputFolder, String separator, boolean isExistHeader,
			Configuration conf) {
		// The Configuration is stored on the file because upload2HDFS and writeDataForNoHeader
		// read it from there. getConfiguration hands back that same object.
		this.bulkFile = BulkFile.createBulkFile(connection, fileType,
				fileLocation, filePath, outputFolder, isExistHeader, separator);
		this.bulkFile.setConf(conf);
	}

	public void asignTable(Connection connection,String tableName,
			List<MetaColumnFamily> cfList,boolean preSplit,int numberOfRegions , 
			Compression.Algorithm compression,BulkTable.PreSplitAlgo preSplitAlgo,String startKey ,String endKey ,String rowKeyRange
			) {
		this.bulkTable = new BulkTable(connection, tableName, cfList, preSplit, numberOfRegions, compression, preSplitAlgo, startKey, endKey, rowKeyRange);
	}

	/**
	 * Throws while bulkFile is still null, that is, before assignFile has run.
	 */
	public Configuration getConfiguration() {
		return this.bulkFile.conf;
	}

	public boolean isDoIndexJob() {
		return doIndexJob;
	}

	public void setDoIndexJob(boolean doIndexJob) {
		this.doIndexJob = doIndexJob;
	}

	public BulkFile getBulkFile() {
		return bulkFile;
	}

	public BulkTable getBulkTable() {
		return bulkTable;
	}

	public BulkColumns getBulkColumns() {
		return bulkColumns;
	}

	public BulkloadType getBulkloadType() {
		return bulkloadType;
	}



	public String getJarPath() {
		return jarPath;
	}



	public String getIndexJarPath() {
		return indexJarPath;
	}



	public boolean isSkipBadLine() {
		return skipBadLine;
	}



	public long getTimestamp() {
		return timestamp;
	}

	public String getKeyDesignRule() {
		return keyDesignRule;
	}

	public String getJobName() {
		return jobName;
	}
	public String getBkResultFilePath() {
		return bkResultFilePath;
	}
	
	
}
