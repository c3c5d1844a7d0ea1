/*
 * Integration tests that run BulkloadInvoker against a live cluster, reached through one
 * Connection that setUp builds again before every test. Each load test fills a FileInfoBean,
 * TableInfoBean and BulkInfoBean and passes all three to doBulkload. The HFile test then reads the
 * table back through QueryData, parses the bad-line report from HDFS, and drops the table and the
 * report in a finally block. The monitoring test runs a load thread and a status-polling thread
 * that share the job name and the info and log folders, and testGetStatus reads that status store
 * directly.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.BulkloadInvoker;
import com.welderio.hbase.bulkload.BulkloadObserver;
import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;
import com.welderio.hbaseclient.core.TableObject;
import com.welderio.hbaseclient.core.data.QueryData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class BulkloadInvokerTest {

	/**
	 * Replaced in setUp before each test; every invoker, QueryData and admin client below is built
	 * from it, and getConfig() also feeds the JobConf and the FileSystem.
	 */
	private Connection connection;

	/**
	 * m_hdfshost joined with ":" and m_namenodeport forms the HDFS URI prefix used for the name
	 * node, the coprocessor jar and the HFile test's output and report paths.
	 */
	private String m_namenodeport;
	private String m_hostname;
	private String m_hdfshost;

	@Before
	public void setUp() throws Exception {
		// Every address below is derived from this one host.
		m_hostname = ServerInfo.getServerHostName();
		m_hdfshost = "hdfs://" + m_hostname;
		m_namenodeport = ServerInfo.getHDFSServerPort();

		// All address setters run before create(), which is the last call; the resource-manager
		// and job-history addresses pair the same host with fixed ports.
		connection = new Connection(m_hostname, "2181");
		connection.setNameNodeHostPort(
				m_hdfshost + ":" + m_namenodeport);
		connection.setRmAddressHostPort(
				m_hostname + ":" + 8032);
		connection.setRmSchedulerAddressHostPort(
				m_hostname + ":" + 8030);
		connection.setRmResourceTrackerAddressHostPort(
				m_hostname + ":" + 8031);
		connection.setRmAdminAddressHostPort(
				m_hostname + ":" + 8033);
		connection.setMrJobhistoryAddress(
				m_hostname + ":" + 10020);
		connection.setYarnNodeManagerAuxServices(
				"mapreduce_shuffle");
		connection.setRegisterCoprocessorHdfsPath(
				m_hdfshost + ":" + m_namenodeport + "/tmp/coprocessor123.jar");
		connection.create();


	}

	@Test
	public void testQueryJob() {

		JobClient jobClient;
		try {
			// The JobConf wraps the connection's configuration, so the JobClient reaches the
			// resource manager set in setUp.
			JobConf conf = new JobConf(connection.getConfig());
			jobClient = new JobClient(conf);

			// Each job the client reports is looked up again by its ID and its ID and name are
			// printed; nothing is asserted, so the test passes unless a call throws.
			JobStatus[] jobStatuses=jobClient.getAllJobs();
			for(JobStatus info : jobStatuses){
				RunningJob runningJob=jobClient.getJob(info.getJobID().toString());
				System.out.println(runningJob.getID().toString()+","+runningJob.getJobName());

			}


		} catch (Exception e) {
			// Any exception becomes a test failure carrying its message.
			Assert.fail(e.getMessage());
		}
	}


	@Test
	public void testBulkloadInvoker() {
		BulkloadInvoker invoker = new BulkloadInvoker(connection);

		// Only construction is checked; the constructor is not asked to contact the cluster.
		Assert.assertNotNull(invoker);
	}


	@Test
	public void testDoBulkloadWithHFile() throws Exception {
		String tableName = "sampleBkTest";
		// The millisecond timestamp in the job name gives each run a distinct name.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ssSSS");
		List<BulkColumn> columns = new ArrayList<BulkColumn>();
		// Only cf1:id is flagged true, and the assertions below expect its values under :key and
		// no cf1:id qualifier.
		BulkColumn bkc = new BulkColumn("cf1:id", true);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:name", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:sex", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:birth", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:hireDate", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:fromDate", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:toDate", false);
		columns.add(bkc);

		// cf1 and cf2 match the family prefixes of the seven columns above.
		List<MetaColumnFamily> cfList = new ArrayList<MetaColumnFamily>();
		MetaColumnFamily columnFamily = new MetaColumnFamily("cf1");
		cfList.add(columnFamily);
		columnFamily = new MetaColumnFamily("cf2");
		cfList.add(columnFamily);

		FileInfoBean fileInfoBean=new FileInfoBean();
		BulkInfoBean bulkInfoBean=new BulkInfoBean();
		TableInfoBean tableInfoBean=new TableInfoBean();

		// With no header, the first line of bkfile.txt is read as data.
		fileInfoBean.setExistHeader(false);
		fileInfoBean.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
		// The input comes from the test classpath, and getPath() yields a local path, matching the
		// LOCAL location.
		fileInfoBean.setFilePath(BulkloadInvokerTest.class.getResource("/bkfile.txt").getPath());
		fileInfoBean.setOutputFolder(m_hdfshost + ":" + m_namenodeport + "/" + tableName);
		fileInfoBean.setSeparator("|");
		fileInfoBean.setFileType(BulkFile.BulkFileType.NORMAL_TEXT);
		// The bad-line report goes to HDFS; the assertions read it back and the finally block
		// deletes it.
		fileInfoBean.setBkResultFilePath(m_hdfshost + ":" + m_namenodeport + "/sampleBKResult/exception.txt");

		bulkInfoBean.setBulkloadType(BulkloadDelivery.BulkloadType.HFILE);
		// With skipBadLine on, the assertions expect six loaded rows and the rejected lines listed
		// in the report, not a failed load.
		bulkInfoBean.setSkipBadLine(true);
		bulkInfoBean.setTimestamp(System.currentTimeMillis());
		bulkInfoBean.setColumns(columns);
		bulkInfoBean.setJobName("WeldeRio_Bulkload_From_Eclipse_" + format.format(new Date()));
		bulkInfoBean.setJarPath(BulkloadInvokerTest.class.getResource("/hareBulkload.jar").getPath());
		bulkInfoBean.setDoIndexJob(false);

		tableInfoBean.setCompression(Compression.Algorithm.NONE);
		tableInfoBean.setPreSplit(false);
		// Pre-splitting is off, although a region count and a five-entry row-key range are still
		// set.
		tableInfoBean.setRegionCount(5);
		tableInfoBean.setPreSplitAlgo(BulkTable.PreSplitAlgo.NONE);
		tableInfoBean.setRowKeyRange("Customer Service_5,Development_5,Human Resources_5,Production_5,Sales_5");
		tableInfoBean.setTableName(tableName);
		tableInfoBean.setCfList(cfList);
		tableInfoBean.setKeyDesignRule("");

		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		// Opened before the try so the finally block can delete the report even after a failure.
		FileSystem hdfs = FileSystem.get(connection.getConfig());

		try {
			invoker.doBulkload(fileInfoBean, tableInfoBean, bulkInfoBean);

			QueryData qd = new QueryData(connection);
			TableObject data = qd.queryAllData(tableName, 100, 1);

			// Only these six ids are expected; 06 and 08 to 11 appear in the bad-line map below.
			List<String> bkfileRowKeyArray = Arrays.asList("01", "02", "03", "04", "05", "07");
			for (Map<String, byte[]> d : data.getDataMap()) {
				Assert.assertTrue(bkfileRowKeyArray.contains(Bytes.toString(d.get(":key"))));
			}

			// Seven qualifiers means :key plus the six non-key columns; they come back sorted by
			// name, not in the order they were declared.
			Assert.assertEquals(6, data.getDataMap().size());
			Assert.assertEquals(7, data.getQualifierList().size());
			Assert.assertArrayEquals(new String[] { ":key", "cf1:birth", "cf1:name", "cf1:sex", "cf2:fromDate", "cf2:hireDate", "cf2:toDate"},
					data.getQualifierList().toArray());

			// check bad line file in hdfs
			String badLineString = null;
			// The report path is taken back from the bean, so the reader and the writer use the
			// same file.
			BufferedReader br = new BufferedReader(new InputStreamReader(hdfs.open(new Path(fileInfoBean.getBkResultFilePath()))));
			/* 0: null   1: header*/
			int butterReaderIndex = 0;
			Map<String, String> actualsMap = new HashMap<String, String>();
			while((badLineString = br.readLine()) != null) {
				if (++butterReaderIndex == 1)
					continue;

				// The first whitespace-separated token is the line number and the second is the
				// rejected text, so "6 06,Badline5,..." maps "6" to "06,Badline5,..."; a line with
				// only a number maps to "", and any third token is dropped.
				String[] tempBadline = badLineString.split("\\s+");
				actualsMap.put(tempBadline[0], tempBadline.length>1?tempBadline[1]:"");
			}

			Map<String, String> expectedsMap = new HashMap<String, String>();
			expectedsMap.put("6", "06,Badline5,R,1931,19331010,19481101,19501101");
			expectedsMap.put("8", "");
			expectedsMap.put("9", "08|Badline1|N,1990|19311010|19301101|19311101");
			expectedsMap.put("10", "09|Badline2,N,1111|19381010|19301101|19311101");
			expectedsMap.put("11", "10|Badline3,D|9999|19371010|19301101|19311101");
			expectedsMap.put("12", "11|Badline4|H|9999|19361010|19301101");
			// Map equality ignores the order in which report lines were read.
			Assert.assertEquals(expectedsMap, actualsMap);

		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} finally {
			HBaseAdmin hbaseAdmin = null;
			try {
				hbaseAdmin = new HBaseAdmin(connection.getConfig());
				// HBase only deletes a table that is disabled, so disableTable must come first.
				hbaseAdmin.disableTable(tableName);
				hbaseAdmin.deleteTable(tableName);

				// The true flag makes the delete recursive.
				hdfs.delete(new Path(fileInfoBean.getBkResultFilePath()), true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// The inner finally closes the admin whether or not the cleanup threw.
				hbaseAdmin.close();
			}
		}
	}

	@Test
	public void testDoBulkloadWithPut() {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ a");
		List<BulkColumn> columns = new ArrayList<BulkColumn>();
		// Every column here is flagged false, unlike the HFile test; the table bean carries a key
		// design rule instead.
		BulkColumn bkc = new BulkColumn("cf1:id", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:birth", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:firstName", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:lastName", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf1:gender", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:hireDate", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:fromDate", false);
		columns.add(bkc);
		bkc = new BulkColumn("cf2:toDate", false);
		columns.add(bkc);

		List<MetaColumnFamily> cfList = new ArrayList<MetaColumnFamily>();
		MetaColumnFamily columnFamily = new MetaColumnFamily("cf1");
		cfList.add(columnFamily);
		columnFamily = new MetaColumnFamily("cf2");
		cfList.add(columnFamily);

		FileInfoBean fileInfoBean=new FileInfoBean();
		BulkInfoBean bulkInfoBean=new BulkInfoBean();
		TableInfoBean tableInfoBean=new TableInfoBean();

		// This input has a header line and is read from HDFS.
		fileInfoBean.setExistHeader(true);
		fileInfoBean.setFileLocation(BulkFile.BulkFileLocation.HDFS);
		fileInfoBean.setFilePath("/export.data");
		// No output folder is given for this HBASE-type load.
		fileInfoBean.setOutputFolder(null);
		fileInfoBean.setSeparator(",");
		fileInfoBean.setFileType(BulkFile.BulkFileType.NORMAL_TEXT);

		bulkInfoBean.setBulkloadType(BulkloadDelivery.BulkloadType.HBASE);
		bulkInfoBean.setSkipBadLine(true);
		bulkInfoBean.setTimestamp(System.currentTimeMillis());
		bulkInfoBean.setColumns(columns);
		bulkInfoBean.setJobName("WeldeRio Bulkload "
				+ format.format(new Date()));
		bulkInfoBean.setJarPath("D:\\hareBulkload.jar");

		tableInfoBean.setCompression(Compression.Algorithm.NONE);
		// Pre-splitting is on with 8 regions, but no split algorithm or row-key range is set.
		tableInfoBean.setPreSplit(true);
		tableInfoBean.setRegionCount(8);
		tableInfoBean.setTableName("HareBulkload");
		tableInfoBean.setCfList(cfList);
		tableInfoBean.setKeyDesignRule("<AutoNum!1!000000>");

		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		try {
			// Nothing is read back; the test passes if doBulkload returns.
			invoker.doBulkload(fileInfoBean, tableInfoBean, bulkInfoBean);
		} catch (Exception e) {
			e.printStackTrace();
			Assert.fail("testDoBulkload method didn't throw any exception.");
		}
	}

	@Test
	public void testDoBulkloadWithHFileAndMonitorStatus() throws InterruptedException {

		// jobName is how the poller finds this load among the statuses it reads.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSSS_a" );
		final String jobName = "WeldeRio_Bulkload_" + dateFormat.format(new Date());
		// Both folders go into the loader's file bean and into the poller's getStatus calls, so
		// both threads use the same status store.
		final String infoFilePath = "C:\\Users\\tester\\.haredb\\exec\\bulkload\\";
		final String logFilePath = "C:\\Users\\tester\\.haredb\\exec\\bulkload\\logs\\";


		class RunnableImpl1 implements Runnable {
    		private Connection connection;
    		// A failure on this thread, for the test's own thread to report after join.
    		private Exception failure;
    		public RunnableImpl1(Connection connection) {
    			this.connection = connection;
    		}
    		@Override
    		public void run() {
    			List<BulkColumn> columns = new ArrayList<BulkColumn>();

    			// Only cf1:lot is flagged true, and it is the only column given a family prefix.
    			BulkColumn bkc = new BulkColumn("cf1:lot", true);
    			columns.add(bkc);

    			bkc = new BulkColumn("wafer", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("diex", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("diey", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("sbin", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("hbin", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("pplll", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("psvddv", false);
    			columns.add(bkc);

    			bkc = new BulkColumn("leakage", false);
    			columns.add(bkc);

    			List<MetaColumnFamily> cfList = new ArrayList<MetaColumnFamily>();
    			MetaColumnFamily columnFamily = new MetaColumnFamily("cf1");
    			cfList.add(columnFamily);
    			columnFamily = new MetaColumnFamily("cf2");
    			cfList.add(columnFamily);

    			FileInfoBean fileInfoBean=new FileInfoBean();
    			BulkInfoBean bulkInfoBean=new BulkInfoBean();
    			TableInfoBean tableInfoBean=new TableInfoBean();

    			fileInfoBean.setExistHeader(false);
    			fileInfoBean.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
    			fileInfoBean.setFilePath("D:\\5g\\die1.txt");
    			fileInfoBean.setOutputFolder(null);
    			fileInfoBean.setSeparator("|");
    			fileInfoBean.setFileType(BulkFile.BulkFileType.NORMAL_TEXT);
    			// These are the same two folders that the poller passes to getStatus.
    			fileInfoBean.setInfoFilePath(infoFilePath);
    			fileInfoBean.setLogFilePath(logFilePath);

    			bulkInfoBean.setBulkloadType(BulkloadDelivery.BulkloadType.HFILE);
    			bulkInfoBean.setSkipBadLine(true);
    			bulkInfoBean.setTimestamp(System.currentTimeMillis());
    			bulkInfoBean.setColumns(columns);
    			bulkInfoBean.setJobName(jobName);
    			bulkInfoBean.setJarPath("D:\\hareBulkload.jar");


    			tableInfoBean.setCompression(Compression.Algorithm.NONE);
    			tableInfoBean.setPreSplit(false);
    			tableInfoBean.setPreSplitAlgo(BulkTable.PreSplitAlgo.NONE);
    			tableInfoBean.setRowKeyRange("");
    			tableInfoBean.setTableName("HareBulkload");
    			tableInfoBean.setCfList(cfList);
    			tableInfoBean.setKeyDesignRule("");

    			BulkloadInvoker invoker = new BulkloadInvoker(connection);
    			try {
    				invoker.doBulkload(fileInfoBean, tableInfoBean, bulkInfoBean);
    				// Printed only after doBulkload returns without an exception.
    				System.out.println("end!!!");
    			} catch (Exception e) {
    				e.printStackTrace();
    				// JUnit only sees failures thrown on its own thread, so this one is kept for it.
    				failure = e;
    			}

    		}

    	}

		RunnableImpl1 impl1 = new RunnableImpl1(this.connection);

		// Polling thread: every 15 seconds it looks for jobName among the 10 most recent statuses
		// and prints that job's state, until the job has ended.
		class RunnableImpl2 implements Runnable {
    		private Connection connection;
    		public RunnableImpl2(Connection connection) {
    			this.connection = connection;
    		}
    		@Override
    		public void run() {
    			try {
    				BulkloadStatus statusBean = null;
    				BulkloadInvoker invoker = new BulkloadInvoker(this.connection);
    				while (true) {
    					Thread.sleep(1000*15);

    					// A new invoker is built on each round, reading the status store afresh.
    					invoker = new BulkloadInvoker(this.connection);
    					List<BulkloadStatus> statusBeans = invoker.getStatus(infoFilePath, logFilePath, 10);
    					for (BulkloadStatus status : statusBeans) {
        					// The first status with a matching name wins; when none matches,
        					// statusBean keeps the previous round's value.
        					if (status.getJobName().equals(jobName)) {
        						statusBean = status;
        						break;
        					}
        				}

						System.out.println("File status: " + statusBean.getFileStatus());
    					System.out.println("File err: " + statusBean.getFileErrMessage());
    					System.out.println("Split status: " + statusBean.getSplitStatus());
    					System.out.println("Split err: " + statusBean.getSplitErrMessage());
    					System.out.println("Job status: " + statusBean.getJobStatus());
    					System.out.println("Job err: " + statusBean.getJobErrMessage());
    					System.out.println("Map: " + statusBean.getMapProgress());
    					System.out.println("Reduce: " + statusBean.getReduceProgress());
    					String jobStatus = statusBean.getJobStatus();
    					// SUCCEEDED, FAILED, KILLED and ERROR end polling; any other job status
    					// means another 15-second wait.
    					if (BulkloadObserver.SUCCEEDED.equals(jobStatus) || BulkloadObserver.FAILED.equals(jobStatus)
    							|| BulkloadObserver.KILLED.equals(jobStatus) || BulkloadObserver.ERROR.equals(jobStatus)) {
    						break;
    					}
    				}
    			} catch (IOException e) {
					// An I/O error or an interrupt ends polling with a printed stack trace only;
					// it never fails the test.
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}

		RunnableImpl2 impl2 = new RunnableImpl2(this.connection);

		Thread thread1 = new Thread(impl1);
		// Both threads are daemons; the joins below wait for the load and for its job to end.
		thread1.setDaemon(true);
		thread1.start();

		Thread thread2 = new Thread(impl2);
		thread2.setDaemon(true);
		thread2.start();

		// The test waits for the load to return, then for the poller to see an end state, before
		// checking the load thread's failure.
		thread1.join();
		thread2.join();
		Assert.assertNull("testDoBulkload method didn't throw any exception.", impl1.failure);
	}

	@Test
	public void testGetStatus() throws IOException {
		// The assertion passes only when exactly this many statuses come back.
		int selectCount = 5;
		String infoFilePath = "C:\\Users\\tester\\.haredb\\exec\\bulkload\\";
		String logFilePath = "C:\\Users\\tester\\.haredb\\exec\\bulkload\\logs\\";
		BulkloadInvoker invoker = new BulkloadInvoker(this.connection);
		// Reads the same info and log folders that the monitoring test writes through its file
		// bean.
		List<BulkloadStatus> statusBeans = invoker.getStatus(infoFilePath, logFilePath, selectCount);
		Assert.assertEquals(statusBeans.size(), selectCount);
		// Each status is printed in full; only the count is asserted.
		for (BulkloadStatus status : statusBeans) {
			System.out.println("========" + status.getJobName() + "=========");
			System.out.println("File status: " + status.getFileStatus());
			System.out.println("File err: " + status.getFileErrMessage());
			System.out.println("Split status: " + status.getSplitStatus());
			System.out.println("Split err: " + status.getSplitErrMessage());
			System.out.println("Job status: " + status.getJobStatus());
			System.out.println("Job err: " + status.getJobErrMessage());
			System.out.println("Map: " + status.getMapProgress());
			System.out.println("Reduce: " + status.getReduceProgress());
		}
	}

}
