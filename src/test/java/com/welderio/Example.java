/*
 * Walks the library's main path once against TestClusters and prints results instead of asserting
 * them. It creates a table, bulk loads a three-row CSV into it and scans it. It then creates an
 * index collection for two of the table's columns, builds the index from the table with MapReduce
 * and queries it. Each step needs the one before: the index job needs the loaded rows and an
 * active collection, and the query needs the built index.
 */
package com.welderio;

import com.welderio.hbase.bulkload.BulkloadInvoker;
import com.welderio.hbase.bulkload.bean.BulkInfoBean;
import com.welderio.hbase.bulkload.bean.FileInfoBean;
import com.welderio.hbase.bulkload.bean.TableInfoBean;
import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkFile;
import com.welderio.hbase.bulkload.domain.BulkloadDelivery;
import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;
import com.welderio.hbaseclient.core.QueryCriterion;
import com.welderio.hbaseclient.core.data.QueryData;
import com.welderio.index.handler.data.bean.Id;
import com.welderio.index.handler.data.bean.IndexQueryResponse;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.service.IndexService;
import com.welderio.index.service.SchemaService;
import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryParameter;
import com.welderio.index.solr.schema.BasicFieldType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.io.compress.Compression;

/**
 * The library used as a caller would, against the in-process clusters: a table, a bulk load, a
 * scan, a collection, an index job and an index query.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		TestClusters clusters = TestClusters.get();
		Connection connection = clusters.connection();
		System.out.println("connected: " + connection.isConnected());

		HareTable table = new HareTable(connection, "people");
		// info is the family that both the bulk columns and the index fields below refer to.
		table.addColumnFamilies(new MetaColumnFamily("info"));
		table.create();
		System.out.println("tables: " + table.listTable());

		File folder = Files.createTempDirectory("example").toFile();
		File csv = new File(folder, "people.csv");
		// With existHeader set, the id,name,city line is skipped, which leaves rows p1 to p3; p1
		// and p3 have city Oslo, the value the query at the end looks for.
		Files.write(csv.toPath(), "id,name,city\np1,Ann,Oslo\np2,Bob,Lima\np3,Cy,Oslo\n".getBytes(StandardCharsets.UTF_8));
		FileInfoBean file = new FileInfoBean();
		file.setFileType(BulkFile.BulkFileType.CSV);
		file.setFileLocation(BulkFile.BulkFileLocation.LOCAL);
		file.setFilePath(csv.getPath());
		file.setSeparator(",");
		file.setExistHeader(true);
		file.setLogFilePath(folder.getPath());
		file.setInfoFilePath(folder.getPath());
		TableInfoBean tableInfo = new TableInfoBean();
		tableInfo.setTableName("people");
		tableInfo.setCfList(Arrays.asList(new MetaColumnFamily("info")));
		// An empty key rule leaves the row key to the key column marked in setColumns.
		tableInfo.setKeyDesignRule("");
		tableInfo.setCompression(Compression.Algorithm.NONE);
		BulkInfoBean bulk = new BulkInfoBean();
		bulk.setBulkloadType(BulkloadDelivery.BulkloadType.HBASE);
		// The true flag marks id as the key column, so p1, p2 and p3 become row keys and the other
		// two fields go to info:name and info:city.
		bulk.setColumns(Arrays.asList(new BulkColumn("id", true), new BulkColumn("info:name", false), new BulkColumn("info:city", false)));
		bulk.setJobName("examplePeople");
		bulk.setJarPath(clusters.jarPath());
		BulkloadInvoker invoker = new BulkloadInvoker(connection);
		invoker.doBulkload(file, tableInfo, bulk);
		// getStatus reads the job records back from the info and log folders that were passed to
		// the job, and the first record's job status is printed.
		System.out.println("bulk load: " + invoker.getStatus(folder.getPath(), folder.getPath(), 1).get(0).getJobStatus());

		QueryCriterion criterion = new QueryCriterion();
		criterion.setHareTable(table);
		for (Map<String, String> row : new QueryData().queryAllData("10", "1", criterion).getDataStringMap()) {
			System.out.println("row: " + row);
		}

		SchemaService schemas = new SchemaService(clusters.indexConnection());
		List<Field> fields = Arrays.asList(new Field("info:name", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false),
				new Field("info:city", BasicFieldType.getLowerCase(BasicFieldType.String), true, true, false));
		System.out.println("collection created: " + schemas.createSchema("people", fields, (String) null).isSuccess());
		// Polls until every replica of the new collection is active, so the index job below does
		// not write to a collection that is still coming up.
		clusters.awaitCollection("people");

		IndexService index = new IndexService(clusters.indexConnection());
		index.createIndexFromHBaseViaMapReduce(connection, "people", fields, clusters.jarPath());
		QueryParameter query = new QueryParameter();
		query.pushPostOrderQueryElement(new QueryCondition("info:city", "Oslo", QueryCondition.Operator.EQ));
		IndexQueryResponse found = index.queryIndex("people", query);
		System.out.print("index query info:city=Oslo: " + found.getResponse().getNumFound() + " found:");
		for (Id id : found.getResponse().getDocs()) {
			System.out.print(" " + id.getId());
		}
		System.out.println();
		// Stops the clusters and then exits, which ends the JVM even if threads they started are
		// still running.
		clusters.stop();
		System.exit(0);
	}
}
