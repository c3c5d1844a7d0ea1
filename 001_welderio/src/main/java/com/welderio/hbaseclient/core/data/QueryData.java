/*
 * Reads HBase scan results and turns one page of rows into a TableObject that holds a sorted,
 * duplicate-free list of "family:qualifier" column names plus one map per row keyed by those
 * names. One overload pages through the scanner that a QueryCriterion returns and fills both
 * byte-valued and String-valued row maps, adding a per-page sequence id. The other scans a whole
 * named table through the Connection's configuration and fills only byte maps. Both skip the rows
 * before the requested page, stop once the page is full, then put a row-key column name at the
 * front of the sorted list.
 */
package com.welderio.hbaseclient.core.data;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.QueryCriterion;
import com.welderio.hbaseclient.core.QueryResult;
import com.welderio.hbaseclient.core.TableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class QueryData {

	private final Log logger = LogFactory.getLog(this.getClass().getName());

	private Connection hbaseConnection;

	/**
	 * Map key and first column name for the row key in the table-name overload.
	 */
	public static String RowkeyString = ":key";
	public static String IdString = "id";

	public QueryData(Connection hbaseConnection) {
		this.hbaseConnection = hbaseConnection;
	}

	public QueryData() {

	}

	/**
	 * rowCount and page are parsed as ints, so non-numeric text throws NumberFormatException; page
	 * is 1-based and currentShowRow is the 1-based scan position of the next row to keep.
	 */
	public TableObject queryAllData(String rowCount, String page, QueryCriterion queryCriterion) {

		String rowKey = "RowKey";
		TableObject resultObj = new TableObject();
		List<String> qualifierNames = new ArrayList<String>();

		List<Map<String, byte[]>> dataMap = new ArrayList<Map<String, byte[]>>();
		List<Map<String, String>> dataStringMap = new ArrayList<Map<String, String>>();

		Map<String, byte[]> qualifierMap = null;
		Map<String, String> qualifierStringMap = null;

		String rowkey = "";
		String qualifierName = "";
		String qualifierValue = "";
		int countRow = 1;
		int showRow = Integer.valueOf(rowCount);
		int forLoopCount = 1;
		// With rowCount "10" and page "3" this gives 1 + 10 * 2 = 21, so scanned rows 21 to 30 are
		// kept.
		int currentShowRow = 1 + (showRow * (Integer.valueOf(page) - 1));

		ResultScanner resultScanner = null;

		try {
			QueryResult result = queryCriterion.query();
			resultScanner = result.getResultScanner();

		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}

		// forLoopCount counts every scanned row; after it reaches currentShowRow both counters
		// advance together, so each later row is taken until countRow passes showRow, and that
		// check only runs on the row after the page is full.
		for (Result rs : resultScanner) {
			if (forLoopCount == currentShowRow) {
				if (countRow > showRow) {
					break;
				}

				qualifierStringMap = new HashMap<String, String>();
				qualifierMap = new HashMap<String, byte[]>();

				for (KeyValue kv : rs.raw()) {
					// All cells of one Result share a row, so the last cell's row is used; bytes
					// are decoded with the platform default charset.
					rowkey = new String(kv.getRow());
					qualifierName = new String(kv.getFamily()) + ":" + new String(kv.getQualifier());
					qualifierValue = new String(kv.getValue());

					addQualifierName(qualifierNames, qualifierName);
					qualifierStringMap.put(qualifierName, qualifierValue);

					qualifierMap.put(qualifierName, kv.getValue());
					qualifierMap.put(rowKey, kv.getRow());
				}
				qualifierStringMap.put(rowKey, rowkey); // add row key.
				// The id is the row's 1-based position within the page, not within the whole scan.
				qualifierStringMap.put(IdString, countRow + "");

				qualifierMap.put(IdString, Bytes.toBytes(countRow + ""));
				dataMap.add(qualifierMap);
				dataStringMap.add(qualifierStringMap);

				countRow++;
				currentShowRow++;
			}
			forLoopCount++;
		}
		resultScanner.close();
		Collections.sort(qualifierNames);
		// Inserted after sorting so the row key always stays the first column.
		qualifierNames.add(0, rowKey);
		resultObj.setQualifierList(qualifierNames);
		resultObj.setDataStringMap(dataStringMap);
		resultObj.setDataMap(dataMap);

		return resultObj;
	}

	/**
	 * page is 1-based; errors opening the table or scanning propagate to the caller.
	 */
	public TableObject queryAllData(String hTableName, int showRowCount, int page) throws Exception {
		logger.debug("QueryData queryAllData");
		TableObject data = new TableObject();
		byte[] rowkey = null;
		String qualifierName = null;
		byte[] qualifierValue = null;

		int currentRow = 0;
		int forLoopCount = 0;

		// With showRowCount 20 and page 2 the bound is 21, so scanned rows 1 to 20 are skipped.
		int showRowLowerBound = (showRowCount * (page - 1)) + 1;

		List<String> qualifierList = null;
		Map<String, byte[]> rowDataMap = null;
		List<Map<String, byte[]>> dataMap = null;

		HTable table = new HTable(hbaseConnection.getConfig(), hTableName);
		qualifierList = new ArrayList<String>();
		dataMap = new ArrayList<Map<String, byte[]>>();

		Scan scan = new Scan();
		ResultScanner resultScanner = null;
		try {
			resultScanner = table.getScanner(scan);

			for (Result rs : resultScanner) {
				// Pre-increment makes forLoopCount the 1-based position of the current row, so the
				// row equal to the bound is the first one kept.
				if (++forLoopCount < showRowLowerBound) {
					continue;
				}
				// currentRow is incremented before the check, so the break happens on the first
				// row after the page is full.
				if (++currentRow > showRowCount) {
					break;
				}

				rowDataMap = new HashMap<String, byte[]>();
				for (KeyValue kv : rs.raw()) {
					/* Row Key */
					rowkey = kv.getRow();

					/* Qualifier */
					qualifierName = new String(kv.getFamily()) + ":" + new String(kv.getQualifier());
					qualifierValue = kv.getValue();

					addQualifierName(qualifierList, qualifierName);
					rowDataMap.put(qualifierName, qualifierValue);
				}
				// The row key is stored under ":key", next to the "family:qualifier" entries.
				rowDataMap.put(RowkeyString, rowkey);
				dataMap.add(rowDataMap);
			}
		} finally {
			if (resultScanner != null) {
				resultScanner.close();
			}
			table.close();
		}

		Collections.sort(qualifierList);
		qualifierList.add(0, RowkeyString);
		data.setQualifierList(qualifierList);
		data.setDataMap(dataMap);

		return data;
	}

	/**
	 * Linear search keeps first-seen order and skips names already present; callers sort the list
	 * afterwards.
	 */
	private void addQualifierName(List<String> qualifierList, String qualifier) {
		for (int i = 0; i < qualifierList.size(); i++) {
			if (qualifierList.get(i).equals(qualifier)) {
				return;
			}
		}
		qualifierList.add(qualifier);
	}
}
