/*
 * Unit tests for `BulkColumn`: each test builds a new column from a spec string and a key flag,
 * then reads one accessor.
 */
package com.welderio.hbase.bulkload.domain.bulkload;

import com.welderio.hbase.bulkload.domain.BulkColumn;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BulkColumnTest
{

	@Before
	public void setUp() throws Exception
	{
	}

	@Test
	public void testBulkColumn()
	{
		BulkColumn bk = new BulkColumn("cf1:name",false);
		Assert.assertNotNull(bk);
	}

	@Test
	public void testGetName()
	{
		BulkColumn bk = new BulkColumn("cf1:name",false);
		Assert.assertEquals("cf1:name", bk.getName());
	}

	@Test
	public void testIsKey()
	{
		BulkColumn bk = new BulkColumn("cf1:name",true);
		Assert.assertTrue(bk.isKey());
	}

	@Test
	public void testGetColumnFamily()
	{
		BulkColumn bk = new BulkColumn("name",true);
		// The spec "name" has no colon. The test only prints the length of the family array and
		// asserts nothing, so it fails only if `getColumnFamily` throws or returns null.
		System.out.println(bk.getColumnFamily().length);
	}

	@Test
	public void testGetQualifier()
	{
		BulkColumn bk = new BulkColumn("name",true);
		// The qualifier check works the same way: it prints the array length and fails only on an
		// exception or a null array.
		System.out.println(bk.getQualifier().length);
	}

}
