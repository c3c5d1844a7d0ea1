/*
 * Runs a bulk load as a fixed sequence: prepare the input file, create or alter the target table,
 * then run the MapReduce step supplied by a subclass. The file and table stages turn their
 * failures into their own exception types, and the invoker uses the type to choose the log file. A
 * stage that throws stops the later ones.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

/**
 * <p>
 * 三個必要物件(BulkTable,BulkFile,JobDriver)與 Template Method 的作業流程(startBulkload)
 */
public abstract class Bulkloader {
	protected JobDriver driver;
	protected BulkloadDelivery bulkDelivery;
	protected Connection connection;
	
	public Bulkloader(Connection connection, BulkloadDelivery bulkDelivery, JobDriver driver){
		this.bulkDelivery = bulkDelivery;
		this.driver = driver;
		this.connection = connection;
	}

	/**
	 * 開始批次作業流程：處理輸入檔案、建表、計算/匯入資料.
	 */
	public void startBulkload() throws HareBulkloadFileException, HareBulkloadCreateTableException, JobDriver.HareMRDriverException {
		// The table step runs only after the file step succeeds, and the job only after the table
		// step succeeds.
		doFile();
		doTable();
		doMapReduce();
	}
	
	/**
	 * 執行計算/匯入資料的作業，由實作類別提供.
	 * @throws JobDriver.HareMRDriverException 
	 */
	protected abstract void doMapReduce() throws JobDriver.HareMRDriverException;

	/**
	 * 建立或修改資料表與column families.
	 * @throws HareBulkloadCreateTableException
	 */
	protected void doTable() throws HareBulkloadCreateTableException {
		
		BulkTable bulkTable = bulkDelivery.getBulkTable();
	
		// Any failure, including one from exist(), becomes a create-table exception that carries
		// just the message.
		try {
			//Create the table if it does not exist, otherwise alter it
			if(!bulkTable.exist()){
				bulkTable.createTable();
			}
			else{
				bulkTable.alterTable();
			}
		} catch (Exception e) {
			throw new HareBulkloadCreateTableException(e.getMessage());
		}
	}
	
	protected void doFile() throws HareBulkloadFileException {
		
		//取得檔案資訊物件
		BulkFile bulkFile = bulkDelivery.getBulkFile();
		//將輸入檔由 Local 移至 HDFS
		BulkFile.BulkFileLocation location = bulkFile.getFileLocation();
		// Only a local input is uploaded; an HDFS input is used in place.
		if (location.equals(BulkFile.BulkFileLocation.LOCAL))
			try {
				bulkFile.upload2HDFS();
			} catch (Exception e) {
				throw new HareBulkloadFileException(e.getMessage());
			}

		// Header rewriting applies to inputs from any location.
		if(bulkFile.isExistHeader()){
			try {
				bulkFile.writeDataForNoHeader();
			} catch (Exception e) {
				throw new HareBulkloadFileException(e.getMessage());
			}
		}
		
		//建立 HDFS output folder
		bulkFile.createOutputFolder();
	}

	/**
	 * 自訂錯誤類別.
	 */
	public static class HareBulkloadFileException extends Exception {

		public HareBulkloadFileException(String err){
			super(err);
		}
		
		private static final long serialVersionUID = 1L;
		/**
		 * STEP numbers the stage in startBulkload order: 1 for the file step, 2 for the table
		 * step.
		 */
		public final int STEP = 1;
	}
	
	public static class HareBulkloadCreateTableException extends Exception {

		public HareBulkloadCreateTableException(String err){
			super(err);
		}
		
		private static final long serialVersionUID = 1L;
		public final int STEP = 2;
	}
}
