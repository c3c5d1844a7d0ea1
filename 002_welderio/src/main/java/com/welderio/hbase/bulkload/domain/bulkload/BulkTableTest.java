/*
 * Integration tests that create and drop a real HBase table through `BulkTable`, using a
 * connection to the cluster that `ServerInfo` names. `setUpBeforeClass` builds the connection and
 * a two-family list (cf1, cf2), then a table with the `Default` pre-split. Each create test has an
 * exist test that asserts the table is there and drops it, which frees the shared table name. Two
 * create tests reassign the static `bulkTable`, so which table a given exist test checks depends
 * on the order JUnit runs the methods in.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.domain.BulkTable;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BulkTableTest
{
	private static Connection connection;
	private static BulkTable bulkTable;

	private static String tableName = "BulkloadTest";
	/**
	 * A static list shared by every `BulkTable` built here, so all three variants get the same two
	 * families.
	 */
	private static List<MetaColumnFamily> cfList = new ArrayList<MetaColumnFamily>();

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		connection = new Connection(ServerInfo.getHBaseZookeeperHost(),
				ServerInfo.getHBaseZookeeperPort());
		connection.setNameNodeHostPort(ServerInfo.getHDFSServerURL());
		connection.create();

		MetaColumnFamily columnFamilyMeta1 = new MetaColumnFamily("cf1");
		cfList.add(columnFamilyMeta1);
		
		MetaColumnFamily columnFamilyMeta2 = new MetaColumnFamily("cf2");
		cfList.add(columnFamilyMeta2);
		
		// `Default` pre-split receives the start and end strings "1" and "10" and a null last
		// argument. The `Custom` variant passes only that last string, and the `NONE` variant
		// passes none of the three.
		bulkTable = new BulkTable(connection, tableName, cfList, true, 5,
				Compression.Algorithm.NONE, BulkTable.PreSplitAlgo.Default,
				"1", "10", null);
		
	}

	@Before
	public void setUp() throws Exception
	{
	}

	@Test
	public void testCreateTableWithDefaultPreSplit()
	{		
		try
		{
			// `this.bulkTable` resolves to the static field, so this creates whichever table was
			// last assigned.
			this.bulkTable.createTable();
		} catch (Exception e)
		{
			e.printStackTrace();
			Assert.fail("createTable method didn't throw any exception.");
		}

	}

	@Test
	public void testExist()
	{
		try
		{
			// A failed `assertEquals` throws `AssertionError`, which the `catch (Exception)` does
			// not catch. The drop runs only after a successful check.
			Assert.assertEquals(true, bulkTable.exist());
			this.bulkTable.getHareTable().dropHTable();
		} catch (Exception e)
		{
			Assert.fail("testExist method didn't throw any exception.");
		}
	}
	
	@Test
	public void testCreateTableWithCustomSplit()
	{
		bulkTable = new BulkTable(connection, tableName,cfList,
			    true, 1, Compression.Algorithm.NONE,BulkTable.PreSplitAlgo.Custom,null, null, "A,B,C,D");
		try
		{
			this.bulkTable.createTable();
		} catch (Exception e)
		{
			Assert.fail("createTable method didn't throw any exception.");
		}
		
	}	

	@Test
	public void testGetFirstColumnFamilyName()
	{
		try
		{
			// Only checks that no exception is thrown; the returned name is ignored.
			this.bulkTable.getFirstColumnFamilyName();
		} catch (Exception e)
		{
			Assert.fail("testExist method didn't throw any exception.");
		}
	}	

	@Test
	public void testExist1()
	{
		try
		{
			Assert.assertEquals(true, bulkTable.exist());
			this.bulkTable.getHareTable().dropHTable();
		} catch (Exception e)
		{
			Assert.fail("testExist method didn't throw any exception.");
		}
	}
	
	@Test
	public void testCreateTableWithoutSplit()
	{
		bulkTable = new BulkTable(connection, tableName,cfList,
			    false, 1, Compression.Algorithm.NONE,BulkTable.PreSplitAlgo.NONE,
			    null, null, null);
		try
		{
			this.bulkTable.createTable();
		} catch (Exception e)
		{
			Assert.fail("createTable method didn't throw any exception.");
		}
		
	}	

	@Test
	public void testExist2()
	{
		try
		{
			Assert.assertEquals(true, bulkTable.exist());
			this.bulkTable.getHareTable().dropHTable();
		} catch (Exception e)
		{
			Assert.fail("testExist method didn't throw any exception.");
		}
	}
	
	@AfterClass
	public static void tearDownAfterClass()
	{

	}

}
