/*
 * Reports the progress of bulk load jobs by asking the Hadoop JobClient for all known jobs and
 * matching them by name. getJobStatus copies one job's progress, times and run state.
 * checkCurrentStatus combines the input upload, the MapReduce job and the pre-split step into one
 * status, then lets the per-job error logs written by BulkloadLogger override a stage with ERROR.
 * The first group of constants mirrors Hadoop run-state names; the second describes pipeline
 * stages.
 */
package com.welderio.hbase.bulkload;

import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.util.StringUtils;

/**
 * <p>
 * 封裝了透過API中取得作業進度的功能
 */
public class BulkloadObserver {

	public final static String RUNNING = "RUNNING";
	public final static String SUCCEEDED = "SUCCEEDED";
	public final static String FAILED = "FAILED";
	public final static String PREP = "PREP";
	public final static String KILLED = "KILLED";
	
	public final static String COMPLETE = "COMPLETE";
	public final static String ERROR = "ERROR";
	public final static String PROCESSING = "PROCESSING";
	public final static String PASS = "PASS";
	public final static String WAITING = "WAITING";
	
	private Connection connection;

	public BulkloadObserver(Connection connection){
		this.connection = connection;
	}
	
	/*
	 * Get the status of the named job from the Job Tracker.
	 */
	public BulkloadStatus getJobStatus(String jobName) throws IOException {
		// Only the first job whose name equals jobName is used. With no match, the bean comes back
		// with a null job status and no progress fields.
		BulkloadStatus statusBean = new BulkloadStatus();
		statusBean.setJobStatus(null);
		statusBean.setJobName(jobName);

		JobConf conf = new JobConf(connection.getConfig());
		JobClient jobClient = new JobClient(conf);

		JobStatus[] jobStatuses = jobClient.getAllJobs();
		try {
			if (jobStatuses == null)
				System.out.println("server job queues is null");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (JobStatus info : jobStatuses) {
			System.out.println("Job name: " + info.getJobName());
			
			if (!info.getJobName().equals(jobName))
				continue;

			SimpleDateFormat dateFormat = new SimpleDateFormat("d-MM-yyyy HH:mm:ss");

			// Collect job information.
			statusBean.setJobId(info.getJobID().toString());
			// Progress fractions become percentage text; for example, 0.5 gives "50.0%".
			statusBean.setMapProgress(info.getMapProgress() * 100 + "%");
			statusBean.setReduceProgress(info.getReduceProgress() * 100 + "%");
			statusBean.setTrackerLink(info.getTrackingUrl());
			statusBean.setStartTime(StringUtils.getFormattedTimeWithDiff(dateFormat, info.getStartTime(), 0));
			statusBean.setFinishTime(StringUtils.getFormattedTimeWithDiff(dateFormat, info.getFinishTime(), 0));

			// Judging job status.
			switch (JobStatus.getJobRunState(info.getRunState())) {
			// The case labels are the constants above, so a state is recognised only when Hadoop's
			// run-state name equals one of them.
			case FAILED:
				statusBean.setJobStatus(FAILED);
				statusBean.setJobErrMessage(info.getFailureInfo());
				break;
			case KILLED:
				statusBean.setJobStatus(KILLED);
				break;
			case PREP:
				statusBean.setJobStatus(PREP);
				break;
			case RUNNING:
				statusBean.setJobStatus(RUNNING);
				break;
			case SUCCEEDED:
				statusBean.setJobStatus(SUCCEEDED);
				break;
			}
			break;
		}
		return statusBean;
	}

	public BulkloadStatus checkCurrentStatus(String logFilePath , String jobName , BulkFile.BulkFileLocation location , 
			String filePath , boolean preSplit) throws IOException{
		
		// Stages are settled in order (file, job, split, then error-log overrides), and each later
		// step reads the results of the earlier ones.
		BulkloadStatus statusBean = new BulkloadStatus();
		statusBean.setJobName(jobName);
		
		//Set File Status
		boolean fileProcessing = !BulkFile.isUploadFinish(filePath, connection.getConfig());
		// Only local inputs are uploaded, so other locations pass this stage. A local file stays
		// PROCESSING until BulkFile reports the upload finished.
		if(!BulkFile.BulkFileLocation.LOCAL.equals(location))
			statusBean.setFileStatus(PASS);
		else{
			if(fileProcessing)
				statusBean.setFileStatus(PROCESSING);
			else
				statusBean.setFileStatus(COMPLETE);
		}
		
		//Set Job Status
		boolean jobProcessing = false;
		RunningJob runningJob = null;
		JobConf conf = new JobConf(connection.getConfig());
		JobClient jobClient = new JobClient(conf);
		JobStatus[] jobStatuses = jobClient.getAllJobs();
		for (JobStatus info : jobStatuses) {
			runningJob = jobClient.getJob(info.getJobID().toString());
			if (!runningJob.getJobName().equals(jobName))
				continue;

			// Set when a job with this name exists in any run state, including finished or failed
			// ones.
			jobProcessing = true;
			statusBean.setJobId(runningJob.getID().toString());
			statusBean.setMapProgress(runningJob.mapProgress() * 100 + "%");
			statusBean.setReduceProgress(runningJob.reduceProgress() * 100 + "%");
			statusBean.setTrackerLink(runningJob.getTrackingURL());
			// Judging job status.
			switch (JobStatus.getJobRunState(runningJob.getJobState())) {
				case FAILED:
					statusBean.setJobStatus(FAILED);
					statusBean.setJobErrMessage(runningJob.getFailureInfo());
					break;
				case KILLED:
					statusBean.setJobStatus(KILLED);
					break;
				case PREP:
					statusBean.setJobStatus(PREP);
					break;
				case RUNNING:
					statusBean.setJobStatus(RUNNING);
					break;
				case SUCCEEDED:
					statusBean.setJobStatus(SUCCEEDED);
					break;
			}
			break;
		}
		if(!jobProcessing){
			statusBean.setJobStatus(WAITING);
		}
		
		//If job is already submitted ,set file status as Pass.
		if(!statusBean.getJobStatus().equals(WAITING)){
			// A found job means the upload has already ended, so the file result is overridden.
			fileProcessing = false;
			if(!BulkFile.BulkFileLocation.LOCAL.equals(location))
				statusBean.setFileStatus(PASS);
			else
				statusBean.setFileStatus(COMPLETE);
		}
		
		//Set Pre-Split Status
		if(!preSplit)
			statusBean.setSplitStatus(PASS);
		else{
			// A found job marks the split COMPLETE, and a still-uploading file marks it WAITING;
			// otherwise it is PROCESSING. For example, with an uploaded local file, preSplit true
			// and no job, the result is file COMPLETE, split PROCESSING and job WAITING.
			if(fileProcessing || jobProcessing){
				if(jobProcessing)
					statusBean.setSplitStatus(COMPLETE);
				else
					statusBean.setSplitStatus(WAITING);
			}
			else
				statusBean.setSplitStatus(PROCESSING);
		}
		
		//If something wrong , get Error Message from log file.
		if(!statusBean.getFileStatus().equals(PASS)){
			// Reached only for local inputs, since other locations are PASS here.
			String errMessage = BulkloadLogger.readLogFromFile(logFilePath, jobName, BulkloadLogger.BK_LOG_FILE_NAME);
			if(errMessage != null){
				statusBean.setFileStatus(ERROR);
				statusBean.setFileErrMessage(errMessage);
			}
		}
		
		if(!statusBean.getSplitStatus().equals(PASS) && !jobProcessing){
			// Skipped once a job exists, because startBulkload starts the job only after doTable
			// returns.
			String errMessage = BulkloadLogger.readLogFromFile(logFilePath, jobName, BulkloadLogger.BK_LOG_TABLE_NAME);
			if(errMessage != null){
				statusBean.setSplitStatus(ERROR);
				statusBean.setSplitErrMessage(errMessage);
			}
		}
		
		if(statusBean.getJobStatus().equals(WAITING) 
				&& (statusBean.getFileStatus().equals(PASS) || statusBean.getFileStatus().equals(COMPLETE))
				&& (statusBean.getSplitStatus().equals(PASS) || statusBean.getSplitStatus().equals(COMPLETE))){
			// Read only when the job is WAITING and both earlier stages are PASS or COMPLETE, for
			// example preSplit false with an uploaded local file and no job found.
			String errMessage = BulkloadLogger.readLogFromFile(logFilePath, jobName, BulkloadLogger.BK_LOG_DRIVER_NAME);
			if(errMessage != null){
				statusBean.setJobStatus(ERROR);
				statusBean.setJobErrMessage(errMessage);
			}
		}			
		
		return statusBean;
	}
}
