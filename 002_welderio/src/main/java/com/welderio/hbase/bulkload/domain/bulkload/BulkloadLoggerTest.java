/*
 * JUnit checks, skipped as a whole by @Ignore, that exercise BulkloadLogger against a fixed local
 * bulkload folder. Two tests append a job record to BK_Info.txt and read it back as
 * comma-separated fields. One reads stored records and asks BulkloadObserver for each job's
 * status. Two write an exception's message to a per-job log file and read it back. The tests share
 * files on disk rather than fields, so the read-back test depends on the write test having run
 * first.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.BulkloadLogger;
import com.welderio.hbase.bulkload.BulkloadObserver;
import com.welderio.hbase.bulkload.Bulkloader;
import com.welderio.hbase.bulkload.bean.BulkRecordBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbaseclient.core.Connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class BulkloadLoggerTest {

	@Before
	public void setUp() throws Exception {
		
	}

	@Test
	public void testAddBulkInfoToFile() throws IOException {
		String infoFilePath = "C:\\Users\\jdoe\\.haredb\\exec\\bulkload";
		String dataFilePath = "D:\\5g\\die.txt";
		String jobName = "job1";
		// Stores job name, location, data path and pre-split flag; the assertions below expect
		// them back in that field order.
		BulkloadLogger.addBulkInfoToFile(infoFilePath, "job1", BulkFile.BulkFileLocation.LOCAL, dataFilePath, true);
		
		File infoFile = new File(infoFilePath, "BK_Info.txt");
		Assert.assertTrue(infoFile.exists());
		BufferedReader br = new BufferedReader(new FileReader(infoFile));
		try {
			String line = null;
			while((line = br.readLine()) != null)
			{
				String[] result = line.split(",");
				// Several jobs can share BK_Info.txt, so the line checked is the first one whose
				// first field equals this job name.
				if (result[0].equals(jobName))
				{
					// The location is stored as its enum constant name, and the flag as the text
					// true or false.
					Assert.assertEquals(result[1],"LOCAL");
					Assert.assertEquals(result[2],dataFilePath);
					Assert.assertEquals(result[3],"true");
					break;
				}
			}
		} finally {
			br.close();
		}

	}
	
	@Test
	public void testAddBulkInfoToFileAgain() throws IOException {
		String infoFilePath = "C:\\Users\\jdoe\\.haredb\\exec\\bulkload";
		String dataFilePath = "D:\\5g\\die.txt";
		String jobName = "job2";
		// Writes to the same file as the previous test but with a second job name, HDFS location
		// and a false flag, so both records can coexist.
		BulkloadLogger.addBulkInfoToFile(infoFilePath, "job2", BulkFile.BulkFileLocation.HDFS, dataFilePath, false);
		
		File infoFile = new File(infoFilePath, "BK_Info.txt");
		Assert.assertTrue(infoFile.exists());
		BufferedReader br = new BufferedReader(new FileReader(infoFile));
		try {
			String line = null;
			while((line = br.readLine()) != null)
			{
				String[] result = line.split(",");
				if (result[0].equals(jobName))
				{
					Assert.assertEquals(result[1],"HDFS");
					Assert.assertEquals(result[2],dataFilePath);
					Assert.assertEquals(result[3],"false");
					break;
				}
			}
		} finally {
			br.close();
		}
	}	
	
	@Test
	public void testGetBulkInfoFromFile() throws IOException {
		String infoFilePath = "C:\\Users\\jdoe\\.haredb\\exec\\bulkload\\JDoe";
		Connection connection = new Connection("test-host.example", "2181");
		connection.setNameNodeHostPort("hdfs://test-host.example:9000");
		connection.setJobTrackerHostPort("hdfs://test-host.example:9001");
		connection.create();
		
		// Loads stored job records and feeds each one's fields to checkCurrentStatus; only the
		// counts are printed, and nothing is asserted.
		List<BulkRecordBean> bulkRecords = BulkloadLogger.getBulkInfosFromFile(infoFilePath, 10);
		System.out.println(bulkRecords.size());
		List<BulkloadStatus> bulkStatus = new ArrayList<BulkloadStatus>();
		BulkloadObserver bkObserver = new BulkloadObserver(connection);
		for (BulkRecordBean bulkRecord : bulkRecords)
		{
			System.out.println(bulkRecord.getJobName()+","+bulkRecord.getFileLocation()+","+bulkRecord.getFilePath()+","+bulkRecord.isPreSplit());
			bulkStatus.add(bkObserver.checkCurrentStatus("C:\\Users\\jdoe\\.haredb\\exec\\bulkload\\logs", bulkRecord.getJobName(), bulkRecord.getFileLocation(), bulkRecord.getFilePath(), bulkRecord.isPreSplit()));
		}
		System.out.println(bulkStatus.size());
	}	
	
	@Test
	public void testWriteLogToFile() {
		String jobName = "job1";
		try 
		{
			// Throws and catches at once to get a real exception instance to log.
			throw new Bulkloader.HareBulkloadFileException("Exception test for HareBulkloadFileException.");
		}
		catch (Bulkloader.HareBulkloadFileException e) {
			System.out.println(e.getMessage());
			BulkloadLogger.writeLogToFile("C:\\Users\\jdoe\\.haredb\\exec\\bulkload\\logs", jobName, e);
			// The log is expected in a subfolder of the logs folder named after the job.
			File infoFile = new File("C:\\Users\\jdoe\\.haredb\\exec\\bulkload\\logs\\"+jobName, "BK_File_Log.txt");
			Assert.assertTrue(infoFile.exists());
		}
	}
	
	@Test
	public void testReadLogFromFile() {
		String jobName = "job1";
		String message = BulkloadLogger.readLogFromFile("C:\\Users\\jdoe\\.haredb\\exec\\bulkload\\logs", jobName, "BK_File_Log.txt");
		// Expects exactly the message written by testWriteLogToFile, followed by one newline.
		Assert.assertEquals(message, "Exception test for HareBulkloadFileException.\n");
	}

}
