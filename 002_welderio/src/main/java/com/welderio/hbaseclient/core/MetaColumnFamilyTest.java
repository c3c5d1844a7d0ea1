/*
 * Builds a column family named cf with default settings and checks that add returns an object
 * whose class is exactly HColumnDescriptor.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.junit.Assert;
import org.junit.Test;

public class MetaColumnFamilyTest {

	@Test
	public void testadd() {

		MetaColumnFamily metaColumnFamily = new MetaColumnFamily("cf");
		HColumnDescriptor columnDescriptor = metaColumnFamily.add();

		Assert.assertEquals(HColumnDescriptor.class, columnDescriptor.getClass());
		System.out.println("aaaa");

	}

}
