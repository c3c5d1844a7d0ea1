/*
 * Entry point that runs one bulk load and reports the status of recent ones. doBulkload first
 * appends a record of the job to the info file. It then builds a delivery through the factory,
 * picks HBaseBulkloader or HFileBulkloader by the delivery's load type and runs its startBulkload.
 * Failures of the three known kinds are written to the per-job log folder and rethrown. getStatus
 * reads the info records back and asks the observer for each job's current status, so both methods
 * rely on the info and log folders the caller chooses.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.BulkRecordBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 對外接口.
 */
public class BulkloadInvoker {

	private BulkloadFactory factory;
	/**
	 * Replaced on every doBulkload call, so the field holds the loader of the latest run.
	 */
	private Bulkloader bulkloader;
	private BulkloadObserver bkObserver;
	private Connection connection;

	public BulkloadInvoker(Connection connection) {
		this.factory = new BulkloadFactory(connection);
		bkObserver = new BulkloadObserver(connection);
		this.connection = connection;
	}

	public void doBulkload(FileInfoBean fileBean ,TableInfoBean tableBean ,BulkInfoBean bulkBean)
			throws Exception {
		//取得寫 Log 路徑
		String logFilePath = fileBean.getLogFilePath();
		String infoFilePath = fileBean.getInfoFilePath();
		try {
			
			// The record is appended before any work starts, so a job that fails in its first step
			// still shows up in getStatus.
			BulkloadLogger.addBulkInfoToFile(infoFilePath, bulkBean.getJobName(), fileBean.getFileLocation(), 
					fileBean.getFilePath(), tableBean.isPreSplit());
			
			BulkloadDelivery bulkDelivery = factory.createBulkloadDelivery(fileBean ,tableBean ,bulkBean);
			
			if (bulkDelivery.getBulkloadType().equals(BulkloadDelivery.BulkloadType.HBASE))
				this.bulkloader = new HBaseBulkloader(connection, bulkDelivery);
			else if(bulkDelivery.getBulkloadType().equals(BulkloadDelivery.BulkloadType.HFILE))
				this.bulkloader = new HFileBulkloader(connection, bulkDelivery);

			bulkloader.startBulkload();
		} 
		catch (Bulkloader.HareBulkloadFileException e) {
			//把 Exception Message 寫進 Log File
			BulkloadLogger.writeLogToFile(logFilePath, bulkBean.getJobName(), e);
			// The rethrown exception carries only the message, not the original stack trace.
			// Exceptions of other types skip the log file and propagate unchanged.
			throw new Bulkloader.HareBulkloadFileException(e.getMessage());
		} 
		catch (Bulkloader.HareBulkloadCreateTableException e) {
			//把 Exception Message 寫進 Log File
			BulkloadLogger.writeLogToFile(logFilePath, bulkBean.getJobName(), e);
			throw new Bulkloader.HareBulkloadCreateTableException(e.getMessage());
		} 
		catch (JobDriver.HareMRDriverException e) {
			//把 Exception Message 寫進 Log File
			BulkloadLogger.writeLogToFile(logFilePath, bulkBean.getJobName(), e);
			throw new JobDriver.HareMRDriverException(e.getMessage());
		}
	}
	
	public List<BulkloadStatus> getStatus(String infoFilePath , String logFilePath , int selectCount) throws IOException{

		// Returns one status per record, oldest first, for at most the last selectCount jobs in
		// the info file.
		List<BulkRecordBean> bulkRecords = BulkloadLogger.getBulkInfosFromFile(infoFilePath , selectCount);
		List<BulkloadStatus> bulkStatus = new ArrayList<BulkloadStatus>();
		for(BulkRecordBean bulkRecord : bulkRecords){
			bulkStatus.add(bkObserver.checkCurrentStatus(logFilePath, bulkRecord.getJobName(), bulkRecord.getFileLocation(), bulkRecord.getFilePath(), bulkRecord.isPreSplit()));
		}
		
		return bulkStatus;
	}
}
