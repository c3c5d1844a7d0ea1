/*
 * Tests for `BulkFile` uploads to HDFS and for `String.split` behaviour; the class is `@Ignore`d.
 * `setUp` runs once and builds a shared static `Connection` with name-node and job-tracker
 * addresses. It then creates a shared `BulkFile` for a local text file with a `|` delimiter. Each
 * created `BulkFile` gets the connection's configuration through `setConf` before it is used. The
 * split tests show which empty fields Java keeps when a line is split on its delimiter.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbaseclient.core.Connection;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class BulkFileTest
{

	private static Connection connection;
	private static BulkFile bulkFile;

	@BeforeClass
	public static void setUp()
	{
		connection = new Connection("hadoop-host.example", "2181");
		connection.setNameNodeHostPort("hdfs://hadoop-host.example:9000");
		connection.setJobTrackerHostPort("hdfs://hadoop-host.example:9001");
		connection.create();
		
		bulkFile = BulkFile.createBulkFile(connection,BulkFile.BulkFileType.NORMAL_TEXT, BulkFile.BulkFileLocation.LOCAL, "D:\\10g\\1\\10g1.txt", null,true, "|");
		bulkFile.setConf(connection.getConfig());
	}

	
	
	@Test
	public void checkFileExist() throws InterruptedException
	{
		// Polls every five seconds and stops only once the temp path is absent from the
		// `FileSystem` built from the connection's configuration. Any `IOException` fails the
		// test.
		while (true)
		{
			try
			{
				Thread.sleep(5000);
				FileSystem fs = FileSystem.get(connection.getConfig());
				Path dst = new Path("/hare-bulkload/10g1.txt.temp");
				System.out.println(fs.exists(dst));
				if(fs.exists(dst)==false)  break;
			}
			catch (IOException e)
			{
				Assert.fail("TestUpload2HDFS method didn't throw any exception.");
			}
		}
		
	}
	/*
	 * Test Upload bulk data to HDFS.
	 */
	@Test
	public void testUpload2HDFS() throws InterruptedException
	{
		// Replaces the shared static `bulkFile` with one pointing at a directory and the boolean
		// argument set to false. Whether `testCreateOutputFolder` sees this instance depends on
		// test order.
		bulkFile = BulkFile.createBulkFile(connection,BulkFile.BulkFileType.NORMAL_TEXT, BulkFile.BulkFileLocation.LOCAL, "D:\\bkdatas", null,false, "|");
		bulkFile.setConf(connection.getConfig());
		try
		{
			bulkFile.upload2HDFS();
		} catch (IOException e)
		{
			e.printStackTrace();
			Assert.fail("TestUpload2HDFS method didn't throw any exception.");
		}
		
	}
	
	@Test
	public void testCreateOutputFolder()
	{
		bulkFile.createOutputFolder();
	}
	
	 @Test
	    public void testJavaSplit1(){
		 // Without a limit, `split` drops trailing empty strings, so "aaa,bbb," yields only aaa
		 // and bbb.
		 String[] str = "aaa,bbb,".split(",");
		 Assert.assertEquals(2, str.length);
	 }
	 @Test
	    public void testJavaSplit2(){
		 // A negative limit keeps trailing empties: "aaa,bbb," yields aaa, bbb and "".
		 String[] str = "aaa,bbb,".split(",",-1);
		 Assert.assertEquals(3, str.length);
	 }
	 @Test
	    public void testJavaSplit3(){
		 String[] str = "aaa,,ccc".split(",",-1);
		 Assert.assertEquals(3, str.length);
	 }
	 @Test
	    public void testJavaSplit4(){
		 // Empty fields between separators are kept: "aaa,,,ddd" yields aaa, "", "" and ddd.
		 String[] str = "aaa,,,ddd".split(",",-1);
		 Assert.assertEquals(4, str.length);
	 }

}
