/*
 * Checks that WeldeRioRegionObserver keeps a Solr collection in step with an HBase table. Puts add
 * fields to the row's document, and column or family deletes take them away until the document
 * itself is gone. The collection is created first with one field per column used. The table is
 * then created directly through HBaseAdmin, with the observer set in its descriptor. All writes
 * use row r1, so each assertion reads the one document whose id is r1.
 */
package com.welderio.index.coprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welderio.TestClusters;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.index.service.IndexMapReduceTest;
import com.welderio.index.service.IndexService;

import org.apache.hadoop.hbase.Coprocessor;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class WeldeRioRegionObserverTest {

	/**
	 * Used as both the table name and the collection name, which the assertions rely on.
	 */
	static final String TABLE = "mirrored";

	/**
	 * Always writes row r1; only the family, column and value vary.
	 */
	static void put(HTable table, String family, String qualifier, String value) throws Exception {
		Put put = new Put(Bytes.toBytes("r1"));
		put.add(Bytes.toBytes(family), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		table.put(put);
	}

	@Test
	public void putsAndDeletesAreMirrored() throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		IndexService index = IndexMapReduceTest.collection(TABLE, "cf1:col1", "cf1:col2", "cf2:col1");
		HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(TABLE));
		descriptor.addFamily(new HColumnDescriptor("cf1"));
		descriptor.addFamily(new HColumnDescriptor("cf2"));
		// coprocessor$1 = |class|priority|arg1=<Solr ZooKeeper>, the class being on the server's class path
		descriptor.setValue("coprocessor$1", "|" + WeldeRioRegionObserver.class.getName() + "|" + Coprocessor.PRIORITY_USER
				+ "|arg1=" + clusters.solrZkHosts());
		// A separate admin is closed straight after the create, so only the HTable below stays
		// open.
		HBaseAdmin admin = new HBaseAdmin(connection.getConfig());
		admin.createTable(descriptor);
		admin.close();
		HTable table = new HareTable(connection, TABLE).getHTable();

		put(table, "cf1", "col1", "v1");
		assertEquals("{cf1:col1=v1}", IndexMapReduceTest.doc(index, TABLE, "r1"));
		put(table, "cf1", "col2", "v2");
		put(table, "cf2", "col1", "v3");
		// Later puts add fields to the existing document and do not replace it.
		assertEquals("{cf1:col1=v1, cf1:col2=v2, cf2:col1=v3}", IndexMapReduceTest.doc(index, TABLE, "r1"));

		// addColumns removes every version of the cell, and only that field leaves the document.
		table.delete(new Delete(Bytes.toBytes("r1")).addColumns(Bytes.toBytes("cf1"), Bytes.toBytes("col1")));
		assertEquals("{cf1:col2=v2, cf2:col1=v3}", IndexMapReduceTest.doc(index, TABLE, "r1"));
		table.delete(new Delete(Bytes.toBytes("r1")).addFamily(Bytes.toBytes("cf2")));
		assertEquals("{cf1:col2=v2}", IndexMapReduceTest.doc(index, TABLE, "r1"));
		table.delete(new Delete(Bytes.toBytes("r1")).addColumns(Bytes.toBytes("cf1"), Bytes.toBytes("col2")));
		// Once its last mirrored field is gone, the whole document is deleted and not kept with
		// only its id.
		assertFalse(index.isRowExist(TABLE, "r1"));
		table.close();
	}
}
