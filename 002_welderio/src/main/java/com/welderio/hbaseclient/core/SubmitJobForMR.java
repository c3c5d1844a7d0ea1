/*
 * Runs one MapReduce job to completion on the calling thread. It wraps the job in a JobControl
 * with no dependencies and runs the controller on a new thread. It then waits until all jobs have
 * finished and stops the controller. If any job failed it throws a RuntimeException listing the
 * failed job IDs; otherwise it logs success.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.jobcontrol.ControlledJob;
import org.apache.hadoop.mapreduce.lib.jobcontrol.JobControl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitJobForMR {
	public static Logger logger = LoggerFactory.getLogger(SubmitJobForMR.class);
	
	public static void submitJob(Job job, String jobName) {
		JobControl jobControl = new JobControl(jobName);

		try {
			jobControl.addJob(new ControlledJob(job, null));
		} catch (IOException e) {
			throw new RuntimeException("Add controll job error", e); 
		}

		Thread thread = new Thread(jobControl);
		thread.start();

		// The loop polls allFinished without pausing, so the caller stays blocked until the job
		// ends.
		while (true) {
			if (jobControl.allFinished()) {
				break;
			}
		}
		// stop ends the JobControl run loop so the started thread can exit.
		jobControl.stop();

		if (jobControl.getFailedJobList().size() > 0) {
			logger.info(">>> Job failed.");
			StringBuilder sb = new StringBuilder();
			sb.append("JobControl execute failed.");
			sb.append(" Failed Job ID:");
			for (ControlledJob j : jobControl.getFailedJobList()) {
				sb.append(j.getJobID()).append(", ");
			}
			sb.append(" Failed :");
			sb.append(jobControl.getFailedJobList().toString());
			logger.info(sb.toString());
			throw new RuntimeException(sb.toString());
		}

		logger.info(">>> Job success.");
		logger.info(jobControl.getSuccessfulJobList().toString());
	}
}
