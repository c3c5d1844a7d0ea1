/*
 * Collects the parameters of one table scan: a row key range, column families to fetch, and
 * qualifier conditions. query turns them into an HBase Scan through prepareScanFromCriterion and
 * opens a scanner on the table held by hareTable. It hands that scanner back inside a QueryResult.
 * statisticCriterion is stored here but not read by this class.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class QueryCriterion {
	private HareTable hareTable;
	private List<String> metaColumnFamilyList;
	private String rowKeyRangeStart;
	private String rowKeyRangeStop;
	/**
	 * These byte fields are reset and rewritten on every prepareScanFromCriterion call, so values
	 * set through their setters before query are replaced.
	 */
	private byte[] rowKeyRangeStartByte;
	private byte[] rowKeyRangeStopByte;
	private QualifierCriterion qualifierCrierion;
	private StatisticCriterion statisticCriterion;

	public QueryCriterion() {

	}

	public HareTable getHareTable() {
		return hareTable;
	}

	public void setHareTable(HareTable hareTable) {
		this.hareTable = hareTable;
	}

	public List<String> getMetaColumnFamilyList() {
		return metaColumnFamilyList;
	}

	public void setMetaColumnFamilyList(List<String> metaColumnFamilyList) {
		this.metaColumnFamilyList = metaColumnFamilyList;
	}

	public String getRowKeyRangeStart() {
		return rowKeyRangeStart;
	}

	public void setRowKeyRangeStart(String rowKeyRangeStart) {
		this.rowKeyRangeStart = rowKeyRangeStart;
	}

	public String getRowKeyRangeStop() {
		return rowKeyRangeStop;
	}

	public void setRowKeyRangeStop(String rowKeyRangeStop) {
		this.rowKeyRangeStop = rowKeyRangeStop;
	}

	public byte[] getRowKeyRangeStartByte() {
		return rowKeyRangeStartByte;
	}

	public void setRowKeyRangeStartByte(byte[] rowKeyRangeStartByte) {
		this.rowKeyRangeStartByte = rowKeyRangeStartByte;
	}

	public byte[] getRowKeyRangeStopByte() {
		return rowKeyRangeStopByte;
	}

	public void setRowKeyRangeStopByte(byte[] rowKeyRangeStopByte) {
		this.rowKeyRangeStopByte = rowKeyRangeStopByte;
	}

	public QualifierCriterion getQualifierCrierion() {
		return qualifierCrierion;
	}

	public void setQualifierCrierion(QualifierCriterion qualifierCrierion) {
		this.qualifierCrierion = qualifierCrierion;
	}

	public StatisticCriterion getStatisticCriterion() {
		return statisticCriterion;
	}

	public void setStatisticCriterion(StatisticCriterion statisticCriterion) {
		this.statisticCriterion = statisticCriterion;
	}

	private Scan prepareScanFromCriterion() {
		Scan scan = new Scan();
		// A caching value of 1 fetches one row per round trip to the region server.
		scan.setCaching(1);

		// Rule: BETWEEN [inclusive] AND NOT [exclusive]
		setRowKeyRangeStartByte(Bytes.toBytes(""));
		// Empty byte arrays leave that side of the range unbounded. The start row is inclusive and
		// the stop row exclusive, so start "row1" and stop "row5" return keys sorting from "row1"
		// up to, but not including, "row5".
		setRowKeyRangeStopByte(Bytes.toBytes(""));
		if (rowKeyRangeStart != null && !"".equals(rowKeyRangeStart)) {
			setRowKeyRangeStartByte(Bytes.toBytes(rowKeyRangeStart));
		}
		if (rowKeyRangeStop != null && !"".equals(rowKeyRangeStop)) {
			setRowKeyRangeStopByte(Bytes.toBytes(rowKeyRangeStop));
		}
		scan.setStartRow(getRowKeyRangeStartByte());
		scan.setStopRow(getRowKeyRangeStopByte());
		
		// Adding families limits the returned cells to those families. With none added, all
		// families are returned.
		if (metaColumnFamilyList != null && !metaColumnFamilyList.isEmpty()) {
			for (String cf : metaColumnFamilyList) {
				scan.addFamily(Bytes.toBytes(cf));
			}
		}

		// The filter is set only when conditions exist, which also keeps getfilters from reaching
		// a null or empty list.
		if (qualifierCrierion != null) {
			if (qualifierCrierion.hasFilters()) {
				scan.setFilter(qualifierCrierion.getfilters());
			}
		}

		return scan;
	}

	public QueryResult query() throws IOException {
		Scan scan = prepareScanFromCriterion();
		
		// hareTable must be set before query; a null one throws NullPointerException here.
		ResultScanner resultScanner = hareTable.getHTable().getScanner(scan);

		QueryResult queryResult = new QueryResult();
		queryResult.setResultScanner(resultScanner);

		return queryResult;
	}
}
