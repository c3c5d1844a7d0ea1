/*
 * Drives HareTable's admin operations against the test HBase cluster. It creates tables plain or
 * pre-split, adds, updates and drops column families, and registers, updates and removes
 * coprocessors. Two static helpers are shared with other tests: table() builds a HareTable with
 * the named families, and regions() counts a table's regions through a short-lived HTable. Each
 * test drops its tables only at its end, so a failure partway through leaves them on the cluster.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.TestClusters;
import com.welderio.index.coprocessor.WeldeRioRegionObserver;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HareTableTest {

	/**
	 * Only assembles the HareTable with its families. Callers still call create() or a pre-split
	 * form to make the table.
	 */
	static HareTable table(Connection connection, String name, String... families) {
		HareTable table = new HareTable(connection, name);
		for (String family : families) {
			table.addColumnFamilies(new MetaColumnFamily(family));
		}
		return table;
	}

	/**
	 * Opens an HTable only to read the region locations and closes it before returning.
	 */
	public static int regions(HareTable table) throws Exception {
		HTable hTable = table.getHTable();
		int count = hTable.getRegionLocations().size();
		hTable.close();
		return count;
	}

	@Test
	public void tableAndColumnFamilyAdmin() throws Exception {
		Connection connection = TestClusters.get().connection();
		HareTable plain = table(connection, "adminPlain", "cf1");
		plain.create();
		HareTable even = table(connection, "adminEven", "cf1");
		// The assert below expects exactly 4 regions, so the last argument is the region count
		// between a and z, not a count of split points.
		even.createWithDefaultPreSplit(Bytes.toBytes("a"), Bytes.toBytes("z"), 4);
		HareTable custom = table(connection, "adminCustom", "cf1");
		// The two split keys b and m give three regions: before b, from b to m, and from m on.
		custom.createWithCustomPreSplit(new byte[][] {Bytes.toBytes("b"), Bytes.toBytes("m")});
		assertTrue(plain.exists());
		assertTrue(plain.listTable().containsAll(Arrays.asList("adminPlain", "adminEven", "adminCustom")));
		assertEquals(1, regions(plain));
		assertEquals(4, regions(even));
		assertEquals(3, regions(custom));

		MetaColumnFamily cf2 = new MetaColumnFamily("cf2");
		cf2.setVersions(5);
		// The family is added with 5 versions. The bloom filter, compression and deleted-cell
		// settings set after it reach the table only through updateColumnFamily.
		plain.addColumnFamily(cf2);
		cf2.setBloomFilter(BloomType.ROW);
		cf2.setCompression(Compression.Algorithm.GZ);
		cf2.setKeepDeletedCells(true);
		plain.updateColumnFamily(cf2);
		List<MetaColumnFamily> info = plain.getColumnFamilyInfo();
		assertEquals(2, info.size());
		// Index 1 is cf2, so the families come back in the order cf1, cf2.
		MetaColumnFamily read = info.get(1);
		assertEquals("cf2", read.getColumnFamilyName());
		assertEquals(5, read.getVersions());
		assertEquals(BloomType.ROW, read.getBloomFilter());
		assertEquals(Compression.Algorithm.GZ, read.getCompression());
		assertTrue(read.isKeepDeletedCells());
		// cf1 keeps its default, so the update touched only the named family.
		assertFalse(info.get(0).isKeepDeletedCells());

		plain.deleteColumnFamily(Arrays.asList("cf2"));
		assertEquals(1, plain.getColumnFamilyInfo().size());
		try {
			plain.addColumnFamily(new MetaColumnFamily("cf1"));
			fail("the family exists");
		} catch (Exception expected) {
			// the failed add leaves the table online
			assertTrue(TestClusters.get().hbase().getHBaseAdmin().isTableEnabled(TableName.valueOf("adminPlain")));
		}
		for (HareTable table : new HareTable[] {plain, even, custom}) {
			table.dropHTable();
		}
		assertFalse(plain.exists());
	}

	@Test
	public void coprocessorRegistration() throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		// The jar is placed on HDFS first because the coprocessor entry refers to it by that path.
		String jar = connection.getNameNodeHostPort() + "/welderio/coprocessor/welderio.jar";
		new HDFSOperation(connection).uploadJar(clusters.jarPath(), jar);
		String observer = WeldeRioRegionObserver.class.getName();
		// This second class is registered without a jar, so it has to be found on the region
		// server's class path.
		String other = "org.apache.hadoop.hbase.coprocessor.BaseRegionObserver";

		HareTable table = table(connection, "adminCoprocessor", "cf1");
		table.create();
		assertTrue(table.addCoprocessor(observer, jar));
		assertTrue(table.addCoprocessor(other));
		// a class already registered is refused
		assertFalse(table.addCoprocessor(observer, jar));
		assertFalse(table.addCoprocessor(other));
		List<CoprocessorBean> listed = table.listCoprocessors();
		assertEquals(2, listed.size());
		// The listing order is not relied on: the observer's entry is picked out by class name.
		CoprocessorBean withJar = listed.get(0).getPackageName().equals(observer) ? listed.get(0) : listed.get(1);
		// HBase stores each coprocessor as a table descriptor attribute whose key has the
		// coprocessor$ prefix.
		assertTrue(withJar.getName().startsWith("coprocessor$"));
		assertEquals(jar, withJar.getJarFilePath());

		String moved = connection.getNameNodeHostPort() + "/welderio/coprocessor/moved.jar";
		new HDFSOperation(connection).uploadJar(clusters.jarPath(), moved);
		// a table that cannot be disabled is not changed
		HBaseAdmin admin = TestClusters.get().hbase().getHBaseAdmin();
		admin.disableTable("adminCoprocessor");
		assertFalse(table.updateCoprocessor(observer, moved));
		admin.disableTable("adminCoprocessor");
		assertFalse(table.removeCoprocessor(other));
		// The retries return true, and the listing after them expects the other class gone and the
		// observer on the moved jar.
		assertTrue(table.updateCoprocessor(observer, moved));
		assertTrue(table.removeCoprocessor(other));
		listed = table.listCoprocessors();
		assertEquals(1, listed.size());
		assertEquals(moved, listed.get(0).getJarFilePath());
		// only the named endpoint counts as registered
		assertFalse(table.hasRegisteredHareCoprocessors());
		table.dropHTable();
	}
}
