/*
 * Runs the MapReduce paths that fill Solr collections: from HBase tables, from delimited files on
 * HDFS, and as the index step of a bulk load. Two static helpers are shared with other test
 * classes. collection() creates a schema whose fields are all strings and calls awaitCollection
 * before handing back a service. doc() renders a stored document as text in field-name order for
 * exact comparison. Each job is given the test jar path.
 */
package com.welderio.index.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.TestClusters;
import com.welderio.hbase.bulkload.BulkloadObserver;
import com.welderio.hbase.bulkload.BulkloadTest;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.solr.schema.BasicFieldType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class IndexMapReduceTest {

	/**
	 * The cast on null only selects one createSchema overload.
	 */
	public static IndexService collection(String name, String... fieldNames) throws Exception {
		IndexConnectionInfo indexConnection = TestClusters.get().indexConnection();
		List<Field> fields = new ArrayList<Field>();
		for (String fieldName : fieldNames) {
			fields.add(SchemaServiceTest.field(fieldName, BasicFieldType.String));
		}
		new SchemaService(indexConnection).createSchema(name, fields, (String) null);
		TestClusters.get().awaitCollection(name);
		return new IndexService(indexConnection);
	}

	/**
	 * Returns the map's toString, for example {cf1:a=2, cf1:b=y}, which the tests compare as text.
	 */
	public static String doc(IndexService service, String collection, String id) throws Exception {
		return IndexServiceTest.doc(service, collection, id).toString();
	}

	static void put(HTable table, String row, String qualifier, String value) throws Exception {
		Put put = new Put(Bytes.toBytes(row));
		put.add(Bytes.toBytes("cf1"), Bytes.toBytes(qualifier), Bytes.toBytes(value));
		table.put(put);
	}

	@Test
	public void fromHBaseTables() throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		HareTable table = new HareTable(connection, "indexFromHBase");
		table.addColumnFamilies(new MetaColumnFamily("cf1"));
		table.create();
		HTable hTable = table.getHTable();
		put(hTable, "r1", "a", "1");
		put(hTable, "r1", "b", "x");
		put(hTable, "r2", "a", "2");
		put(hTable, "r2", "b", "y");
		// cf1:c is declared in the schema but is never filled from HBase. It lets the later update
		// show that fields outside the job's list are kept.
		IndexService service = collection("indexFromHBase", "cf1:a", "cf1:b", "cf1:c");

		// Only columns a and b are indexed, and row r2 gets both.
		service.createIndexFromHBaseViaMapReduce(connection, "indexFromHBase", Arrays.asList(new Field("cf1:a"), new Field("cf1:b")), clusters.jarPath());
		assertEquals("{cf1:a=2, cf1:b=y}", doc(service, "indexFromHBase", "r2"));

		// cf1:c is written straight into the index, so the later update job must leave it as it
		// is.
		service.updateIndex("indexFromHBase", IndexServiceTest.row("r1", "cf1:c", "kept"));
		put(hTable, "r1", "a", "10");
		hTable.close();
		// The update job reads only cf1:a: r1's new value 10 replaces 1, while b from the first
		// job and c written directly both stay.
		service.updateIndexFromHBaseViaMapReduce(connection, "indexFromHBase", Arrays.asList(new Field("cf1:a")), clusters.jarPath());
		assertEquals("{cf1:a=10, cf1:b=x, cf1:c=kept}", doc(service, "indexFromHBase", "r1"));
	}

	@Test
	public void fromFilesOnHdfs() throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		IndexService service = collection("indexFromDisk", "cf1:a", "cf1:b");
		Map<Field, Integer> positions = new HashMap<Field, Integer>();
		// Column 2 of each line feeds cf1:b. The first call names no id position and is expected
		// to fail with the uniqueKey message.
		positions.put(new Field("cf1:b"), 2);
		try {
			service.updateIndexFromDiskViaMapReduce(connection, "/none", "indexFromDisk", "|", positions, clusters.jarPath());
			fail("no id field, no job");
		} catch (Exception expected) {
			assertEquals("Update document is missing mandatory uniqueKey field", expected.getMessage());
		}
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		Path file = new Path("/welderio/index/lines.txt");
		OutputStream out = hdfs.create(file);
		// Split on |, each line gives the id at position 0, an unmapped column at 1 and cf1:b at
		// 2. The id position is added to the map next.
		IOUtils.write("i1|skipped|b1\ni2|skipped|b2\n", out);
		out.close();
		positions.put(new Field("id"), 0);
		service.updateIndexFromDiskViaMapReduce(connection, file.toString(), "indexFromDisk", "|", positions, clusters.jarPath());
		// Only mapped columns land in the document; column 1 is dropped because no field names it.
		assertEquals("{cf1:b=b2}", doc(service, "indexFromDisk", "i2"));
	}

	@Test
	public void bulkloadIndexJob() throws Exception {
		Connection connection = TestClusters.get().connection();
		IndexService service = collection("bulkIndexed", "cf1:a", "cf1:b");
		// Each line holds the row key (*key), cf1:a, and cf2:other, which the collection has no
		// field for. The expected document therefore holds only cf1:a.
		BulkloadTest.Job job = new BulkloadTest.Job("bulkIndexed", BulkloadDelivery.BulkloadType.HFILE,
				BulkloadTest.localFile("k1,a1,x\nk2,a2,y\n"), "*key", "cf1:a", "cf2:other");
		job.bulk.setDoIndexJob(true);
		assertEquals(BulkloadObserver.SUCCEEDED, job.run(connection).getJobStatus());
		assertEquals("{cf1:a=a2}", doc(service, "bulkIndexed", "k2"));

		// no key column: the index job is refused, the load still succeeds
		BulkloadTest.Job keyless = new BulkloadTest.Job("bulkIndexFails", BulkloadDelivery.BulkloadType.HFILE,
				BulkloadTest.localFile("a3,b3\n"), "cf1:a", "cf1:b");
		// The second job writes into the first table but has no key column. The design rule gives
		// its row the fixed key keyless, as the cell check below reads.
		keyless.table.setTableName("bulkIndexed");
		keyless.table.setKeyDesignRule("<Prefix!keyless>");
		keyless.bulk.setDoIndexJob(true);
		assertEquals(BulkloadObserver.SUCCEEDED, keyless.run(connection).getJobStatus());
		assertEquals("b3", BulkloadTest.cell(new HareTable(connection, "bulkIndexed"), "keyless", "cf1", "b"));
		FileSystem hdfs = FileSystem.get(connection.getConfig());
		// The refused index step leaves its error text on HDFS under a path named after the job,
		// bulkIndexFails, not after the table.
		String error = IOUtils.toString(hdfs.open(new Path("/.hare/bkload/bulkIndexFails/indexError")));
		assertTrue(error, error.contains("uniqueKey"));
	}
}
