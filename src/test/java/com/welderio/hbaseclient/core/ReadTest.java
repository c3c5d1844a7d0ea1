/*
 * Reads from a five-row table written once in fiveRows(). It covers single gets through
 * GetOneData, scans built from QueryCriterion with a row range, a family list and qualifier
 * filters, and paged reads through QueryData. Row i holds cf1:n = i and cf2:b = even or odd, so
 * each expected row list below follows from those two cells. The table is shared by all tests in
 * the class and is never dropped.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welderio.TestClusters;
import com.welderio.hbaseclient.core.data.QueryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReadTest {

	/**
	 * Set once in fiveRows() and read by every test. The tests only read, so their order does not
	 * matter.
	 */
	private static Connection connection;
	private static HareTable table;

	@BeforeClass
	public static void fiveRows() throws Exception {
		connection = TestClusters.get().connection();
		table = HareTableTest.table(connection, "readRows", "cf1", "cf2");
		table.create();
		HTable hTable = table.getHTable();
		for (int i = 1; i <= 5; i++) {
			Put put = new Put(Bytes.toBytes("row" + i));
			put.add(Bytes.toBytes("cf1"), Bytes.toBytes("n"), Bytes.toBytes(String.valueOf(i)));
			// Rows 2 and 4 get even; rows 1, 3 and 5 get odd.
			put.add(Bytes.toBytes("cf2"), Bytes.toBytes("b"), Bytes.toBytes(i % 2 == 0 ? "even" : "odd"));
			hTable.put(put);
		}
		hTable.close();
	}

	/**
	 * Each row becomes its key and cell count, for example row2/1 when only cf1 is scanned. A test
	 * therefore checks both which rows came back and how many cells each holds.
	 */
	static List<String> rows(QueryCriterion criterion) throws Exception {
		List<String> rows = new ArrayList<String>();
		for (Result result : criterion.query().getResultScanner()) {
			rows.add(Bytes.toString(result.getRow()) + "/" + result.size());
		}
		return rows;
	}

	@Test
	public void getOneRow() throws Exception {
		// Without a family, a get returns both cells of row2.
		assertEquals(2, new GetOneData(table, "row2").query().size());
		Result family = new GetOneData(table, Bytes.toBytes("row2"), "cf2").query();
		assertEquals("even", Bytes.toString(family.getValue(Bytes.toBytes("cf2"), Bytes.toBytes("b"))));
		assertEquals(1, family.size());
		// A missing row yields an empty Result, not null or an exception.
		assertTrue(new GetOneData(table, "row9").query().isEmpty());
	}

	@Test
	public void criterionRangeFamiliesAndFilters() throws Exception {
		QueryCriterion criterion = new QueryCriterion();
		criterion.setHareTable(table);
		criterion.setRowKeyRangeStart("row2");
		criterion.setRowKeyRangeStop("row4");
		criterion.setMetaColumnFamilyList(Arrays.asList("cf1"));
		// The stop key is exclusive, so row2 to row4 returns only row2 and row3.
		assertEquals(Arrays.asList("row2/1", "row3/1"), rows(criterion));

		// (cf2:b = even AND cf1:n > 3) OR cf1:n = 1
		criterion = new QueryCriterion();
		criterion.setHareTable(table);
		QualifierCriterion qualifiers = new QualifierCriterion();
		qualifiers.setQualifierQueryBeans(Arrays.asList(bean("cf2", null, "b", "EQUAL", "even"),
				bean("cf1", "AND", "n", "GREATER", "3"), bean("cf1", "OR", "n", "EQUAL", "1")));
		criterion.setQualifierCrierion(qualifiers);
		// Traced per row: row4 is even with n = 4 > 3, and row1 matches n = 1. Row2 fails n > 3,
		// and rows 3 and 5 are odd. Each match has 2 cells because no family list narrows the
		// scan.
		assertEquals(Arrays.asList("row1/2", "row4/2"), rows(criterion));
	}

	/**
	 * Same as the other class's helper, but the family is set per condition instead of cf.
	 */
	static QualifierQueryBean bean(String family, String logic, String qualifier, String operator, String value) {
		QualifierQueryBean bean = QualifierCriterionTest.bean(logic, qualifier, operator, value);
		bean.setColumnFamily(family);
		return bean;
	}

	@Test
	public void pagedQueries() throws Exception {
		QueryCriterion criterion = new QueryCriterion();
		criterion.setHareTable(table);
		// Rows row3 and row4 come back, so the two "2" arguments select the second page of two
		// rows. The Id column numbers rows within the page, so the second row's Id is 2.
		TableObject page = new QueryData().queryAllData("2", "2", criterion);
		assertEquals(Arrays.asList("RowKey", "cf1:n", "cf2:b"), page.getQualifierList());
		assertEquals(2, page.getDataStringMap().size());
		assertEquals("row3", page.getDataStringMap().get(0).get("RowKey"));
		assertEquals("2", page.getDataStringMap().get(1).get(QueryData.IdString));

		// Only row5 of the five rows comes back. This form labels the key column :key where the
		// criterion form uses RowKey.
		TableObject last = new QueryData(connection).queryAllData("readRows", 2, 3);
		assertEquals(Arrays.asList(":key", "cf1:n", "cf2:b"), last.getQualifierList());
		assertEquals(1, last.getDataMap().size());
		assertEquals("row5", Bytes.toString(last.getDataMap().get(0).get(QueryData.RowkeyString)));
	}
}
