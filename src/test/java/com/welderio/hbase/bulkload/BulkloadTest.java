/*
 * Runs whole bulkload jobs through BulkloadInvoker on the shared clusters and checks the status
 * each step leaves behind, the cells written and the bad lines kept on HDFS. Job builds the three
 * beans with the settings most tests use, and each test changes only what it exercises. run then
 * executes the job and reads its first status back from the job's own log folder. Each test takes
 * a fresh Connection from TestClusters and uses its own table name, since all tests share one
 * HBase.
 */
package com.welderio.hbase.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welderio.TestClusters;
import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.BulkloadStatus;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.GetOneData;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.HareTableTest;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class BulkloadTest {

	/** The three beans of one job, with the settings most jobs share. */
	public static class Job {
		public final FileInfoBean file = new FileInfoBean();
		public final TableInfoBean table = new TableInfoBean();
		public final BulkInfoBean bulk = new BulkInfoBean();

		/**
		 * A leading * marks the key column and is stripped, so "*key" gives BulkColumn("key",
		 * true) and "cf1:a" gives BulkColumn("cf1:a", false).
		 */
		public Job(String name, BulkloadDelivery.BulkloadType type, String filePath, String... columns) throws Exception {
			// A new temp folder per job serves as both the log folder and the info folder, so the
			// status read in run comes from this job alone.
			File logs = Files.createTempDirectory("bulkload").toFile();
			file.setFileType(BulkFile.BulkFileType.CSV);
			file.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
			file.setFilePath(filePath);
			file.setSeparator(",");
			file.setLogFilePath(logs.getPath());
			file.setInfoFilePath(logs.getPath());
			table.setTableName(name);
			// Tables the job creates get two families, cf1 and cf2; the key rule, pre-split and
			// compression are left plain for tests to change.
			table.setCfList(Arrays.asList(new MetaColumnFamily("cf1"), new MetaColumnFamily("cf2")));
			table.setCompression(Compression.Algorithm.NONE);
			table.setKeyDesignRule("");
			List<BulkColumn> bulkColumns = new ArrayList<BulkColumn>();
			for (String column : columns) {
				bulkColumns.add(new BulkColumn(column.replace("*", ""), column.startsWith("*")));
			}
			bulk.setColumns(bulkColumns);
			bulk.setBulkloadType(type);
			bulk.setJobName(name);
			bulk.setJarPath(TestClusters.get().jarPath());
			bulk.setIndexJarPath(TestClusters.get().jarPath());
			// Bad lines are skipped unless a test turns this off, as
			// existingTableAlteredAndBadLineFailsTheJob does.
			bulk.setSkipBadLine(true);
		}

		public BulkloadStatus run(Connection connection) throws Exception {
			BulkloadInvoker invoker = new BulkloadInvoker(connection);
			try {
				invoker.doBulkload(file, table, bulk);
			} catch (Exception failedStep) {
				// written to the step's log, which getStatus reads
			}
			// Comparing the name checks that the status read back belongs to this job.
			List<BulkloadStatus> status = invoker.getStatus(file.getInfoFilePath(), file.getLogFilePath(), 1);
			assertEquals(bulk.getJobName(), status.get(0).getJobName());
			return status.get(0);
		}
	}

	public static String localFile(String content) throws Exception {
		File file = File.createTempFile("bulk", ".csv");
		// The file is written as UTF-8, which the non-ASCII check in the CSV test relies on.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	public static String cell(HareTable table, String row, String family, String qualifier) throws Exception {
		Result result = new GetOneData(table, row).query();
		// Returns null when the row or the cell is missing.
		return Bytes.toString(result.getValue(Bytes.toBytes(family), Bytes.toBytes(qualifier)));
	}

	@Test
	public void csvWithHeaderKeyColumnAndSkippedBadLine() throws Exception {
		Connection connection = TestClusters.get().connection();
		// Tracing the lines: the header is skipped, k1's quoted "a,1" stays one field, k2 has only
		// two fields and is the one bad line, and k3 and k4 load with name under cf1.
		Job job = new Job("bulkCsv", BulkloadDelivery.BulkloadType.HBASE,
				localFile("key,a,name\nk1,\"a,1\",n1\nk2,a2\nk3,a3,n3\nk4,a4,名4\n"), "*key", "cf1:a", "name");
		job.file.setExistHeader(true);
		BulkloadStatus status = job.run(connection);
		// A local file with no pre-split gives file COMPLETE and split PASS; the HDFS test below
		// asserts the reverse for a file already on HDFS and a pre-split table.
		assertEquals(BulkloadObserver.SUCCEEDED, status.getJobStatus());
		assertTrue(status.getJobId().startsWith("job_"));
		assertEquals(BulkloadObserver.COMPLETE, status.getFileStatus());
		assertEquals(BulkloadObserver.PASS, status.getSplitStatus());

		HareTable table = new HareTable(connection, "bulkCsv");
		assertEquals("a,1", cell(table, "k1", "cf1", "a"));
		// a column without a family goes under the first family
		assertEquals("n3", cell(table, "k3", "cf1", "name"));
		// the copy without the header keeps non-ASCII text
		assertEquals("名4", cell(table, "k4", "cf1", "name"));
		assertTrue(new GetOneData(table, "k2").query().isEmpty());
		assertTrue(new GetOneData(table, "key").query().isEmpty());
		// Bad lines go under the HDFS path stored in the connection's configuration; here there is
		// exactly one file, and it ends with the k2 line.
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		Path badLines = new Path(connection.getConfig().get(JobDriver.BULK_LOG_TEMP_FILE_PATH));
		assertEquals(1, hdfs.listStatus(badLines).length);
		String badLine = IOUtils.toString(hdfs.open(hdfs.listStatus(badLines)[0].getPath()));
		assertTrue(badLine, badLine.endsWith("k2,a2"));
	}

	@Test
	public void textOnHdfsWithRulesIntoPreSplitTables() throws Exception {
		Connection connection = TestClusters.get().connection();
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		Path onHdfs = new Path("/welderio/bulk/text.txt");
		hdfs.copyFromLocalFile(new Path(localFile("a1|n1\na2|n2\n")), onHdfs);
		Job job = new Job("bulkRules", BulkloadDelivery.BulkloadType.HBASE, onHdfs.toString(), "cf1:a", "cf2:name");
		job.file.setFileType(BulkFile.BulkFileType.NORMAL_TEXT);
		job.file.setFileLocation(BulkFile.BulkFileLocation.HDFS);
		job.file.setSeparator("|");
		// Keys join p, a counter written in two digits that starts from 00 with step 1, the name
		// column and today's date, so the second line gets p_02_n2_ followed by the date.
		job.table.setKeyDesignRule("<Prefix!p>_<AutoNum!1!00>_<Columns!cf2:name>_<SystemDate>");
		job.table.setPreSplit(true);
		job.table.setPreSplitAlgo(BulkTable.PreSplitAlgo.Default);
		job.table.setStartKey("a");
		job.table.setEndKey("z");
		// The range from start key a to end key z is split into the three regions that regions()
		// confirms below.
		job.table.setRegionCount(3);
		BulkloadStatus status = job.run(connection);
		assertEquals(BulkloadObserver.SUCCEEDED, status.getJobStatus());
		assertEquals(BulkloadObserver.PASS, status.getFileStatus());
		assertEquals(BulkloadObserver.COMPLETE, status.getSplitStatus());

		HareTable table = new HareTable(connection, "bulkRules");
		assertEquals(3, HareTableTest.regions(table));
		List<String> keys = new ArrayList<String>();
		// Scanning cf2 returns each row once, in key order, so the second key belongs to the
		// second line.
		for (Result result : table.getHTable().getScanner(Bytes.toBytes("cf2"))) {
			keys.add(Bytes.toString(result.getRow()));
		}
		assertEquals(2, keys.size());
		assertTrue(keys.get(1), keys.get(1).matches("p_02_n2_\\d{4}-\\d{2}-\\d{2}"));

		// a custom pre-split table keyed from the name column alone
		Job custom = new Job("bulkCustom", BulkloadDelivery.BulkloadType.HBASE, localFile("a1,n1\na2,n2\n"), "cf1:a", "cf2:name");
		custom.table.setKeyDesignRule("<Columns!cf2:name>");
		custom.table.setPreSplit(true);
		custom.table.setPreSplitAlgo(BulkTable.PreSplitAlgo.Custom);
		// The two split keys, b and m, make the three regions asserted below; the row key is the
		// name value alone, so the line a2,n2 becomes row n2.
		custom.table.setRowKeyRange("b,m");
		assertEquals(BulkloadObserver.SUCCEEDED, custom.run(connection).getJobStatus());
		HareTable customTable = new HareTable(connection, "bulkCustom");
		assertEquals(3, HareTableTest.regions(customTable));
		assertEquals("a2", cell(customTable, "n2", "cf1", "a"));
	}

	@Test
	public void existingTableAlteredAndBadLineFailsTheJob() throws Exception {
		Connection connection = TestClusters.get().connection();
		// The table already exists with only cf1, so the job works on a table it did not create.
		HareTable table = new HareTable(connection, "bulkAltered");
		table.addColumnFamilies(new MetaColumnFamily("cf1"));
		table.create();
		Job job = new Job("bulkAltered", BulkloadDelivery.BulkloadType.HBASE, localFile("k1,a1\nk2\n"), "*key", "cf1:a");
		job.table.setCompression(Compression.Algorithm.GZ);
		// With skipping turned off, the one-field line k2 fails the job.
		job.bulk.setSkipBadLine(false);
		assertEquals(BulkloadObserver.FAILED, job.run(connection).getJobStatus());
		// the failed job is also the driver's error, in the driver's log
		assertTrue(new File(new File(job.file.getLogFilePath(), "bulkAltered"), BulkloadLogger.BK_LOG_DRIVER_NAME).exists());
		// The existing family now carries the job's GZ compression.
		assertEquals(Compression.Algorithm.GZ, table.getColumnFamilyInfo().get(0).getCompression());
		// BulkloadObserver looks the job up by name and reports the same failure, together with an
		// error message.
		BulkloadStatus observed = new BulkloadObserver(connection).getJobStatus("bulkAltered");
		assertEquals(BulkloadObserver.FAILED, observed.getJobStatus());
		assertNotNull(observed.getJobErrMessage());
	}

	@Test
	public void badLinesOfEachFileAreKept() throws Exception {
		Connection connection = TestClusters.get().connection();
		// two files with a bad line at the same offset, one of them also with an empty line
		File folder = Files.createTempDirectory("bulkTwoFiles").toFile();
		// Both bad lines start at byte 6, right after the six-byte first lines.
		Files.write(new File(folder, "one.csv").toPath(), "k1,a1\nbad\n\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "two.csv").toPath(), "k2,a2\nbad\n".getBytes(StandardCharsets.UTF_8));
		Job job = new Job("bulkTwoFiles", BulkloadDelivery.BulkloadType.HBASE, folder.getPath(), "*key", "cf1:a");
		assertEquals(BulkloadObserver.SUCCEEDED, job.run(connection).getJobStatus());
		assertEquals("a2", cell(new HareTable(connection, "bulkTwoFiles"), "k2", "cf1", "a"));
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		// Three entries are kept across the two files, so a bad line in one file does not replace
		// the other file's bad line at the same offset.
		assertEquals(3, hdfs.listStatus(new Path(connection.getConfig().get(JobDriver.BULK_LOG_TEMP_FILE_PATH))).length);
	}

	@Test
	public void hfilesWrittenAndLoaded() throws Exception {
		Connection connection = TestClusters.get().connection();
		// An HFILE job writes HFiles to outputFolder and then loads them into the table created
		// below; the bad middle line is skipped.
		Job job = new Job("bulkHFile", BulkloadDelivery.BulkloadType.HFILE, localFile("k1,a1\nbad\nk2,a2\n"), "*key", "cf1:a");
		String result = connection.getNameNodeHostPort() + "/welderio/bulk/hfile-badlines";
		job.file.setBkResultFilePath(result);
		job.file.setOutputFolder("/welderio/bulk/hfiles");
		HareTable table = new HareTable(connection, "bulkHFile");
		table.addColumnFamilies(new MetaColumnFamily("cf1"));
		table.create();
		assertEquals(BulkloadObserver.SUCCEEDED, job.run(connection).getJobStatus());
		assertEquals("a2", cell(table, "k2", "cf1", "a"));
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		// The HFile output folder is gone after the load.
		assertFalse(hdfs.exists(new Path("/welderio/bulk/hfiles")));
		// Bad lines go to the given result file, which starts with a =====Job: line naming the
		// job.
		String badLines = IOUtils.toString(hdfs.open(new Path(result)));
		assertTrue(badLines, badLines.startsWith("=====Job:bulkHFile") && badLines.contains("bad"));
	}

	@Test
	public void eachFailingStepEndsInItsOwnLog() throws Exception {
		Connection connection = TestClusters.get().connection();
		Job missingFile = new Job("bulkNoFile", BulkloadDelivery.BulkloadType.HBASE, "/no/such/file.csv", "*key", "cf1:a");
		// A missing input file stops the job at the file step: the file status is ERROR with the
		// path in its message, and the job step is still WAITING.
		BulkloadStatus status = missingFile.run(connection);
		assertEquals(BulkloadObserver.ERROR, status.getFileStatus());
		assertTrue(status.getFileErrMessage().contains("/no/such/file.csv"));
		assertEquals(BulkloadObserver.WAITING, status.getJobStatus());

		Job badSplit = new Job("bulkBadSplit", BulkloadDelivery.BulkloadType.HBASE, localFile("k1,a1\n"), "*key", "cf1:a");
		badSplit.table.setPreSplit(true);
		badSplit.table.setPreSplitAlgo(BulkTable.PreSplitAlgo.Default);
		badSplit.table.setStartKey("a");
		badSplit.table.setEndKey("z");
		badSplit.table.setRegionCount(2);
		// With two regions between a and z, the split step fails with its own message.
		status = badSplit.run(connection);
		assertEquals(BulkloadObserver.ERROR, status.getSplitStatus());
		assertNotNull(status.getSplitErrMessage());

		// Only this test's Connection loses the coprocessor path, since connection() builds a new
		// one on each call; the job step then fails, naming the setting, and leaves the driver's
		// log.
		connection.setRegisterCoprocessorHdfsPath(null);
		Job noDriver = new Job("bulkNoDriver", BulkloadDelivery.BulkloadType.HBASE, localFile("k1,a1\n"), "*key", "cf1:a");
		status = noDriver.run(connection);
		assertEquals(BulkloadObserver.ERROR, status.getJobStatus());
		assertTrue(status.getJobErrMessage().contains("RegisterCoprocessorHdfsPath"));
		assertTrue(new File(new File(noDriver.file.getLogFilePath(), "bulkNoDriver"), BulkloadLogger.BK_LOG_DRIVER_NAME).exists());
	}
}
