/*
 * Describes the target HBase table of a bulk load and creates or alters it through HareTable.
 * createTable copies the name and versions of each requested column family and gives every family
 * the shared compression. It then creates the table either without splits, from a start key, end
 * key and region count, or from explicit split keys listed in rowKeyRange. alterTable rewrites the
 * compression of the families the existing table already has.
 */
package com.welderio.hbase.bulkload.domain;

import com.welderio.hbaseclient.core.Connection;
import com.welderio.hbaseclient.core.HareTable;
import com.welderio.hbaseclient.core.MetaColumnFamily;

import java.util.List;

import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class BulkTable {
	/**
	 * When preSplit is set, Default uses startKey, endKey and numberOfRegions. NONE and Custom
	 * both take the comma-separated rowKeyRange.
	 */
	public static enum PreSplitAlgo {
		NONE, Default, Custom
	}

	private HareTable hareTable;
	private List<MetaColumnFamily> cfList;
	private boolean preSplit;
	private int numberOfRegions;
	private Compression.Algorithm compression;
	private PreSplitAlgo preSplitAlgo;
	private String startKey;
	private String endKey;
	private String rowKeyRange;

	public BulkTable(Connection connection, String tableName,
			List<MetaColumnFamily> cfList, boolean preSplit,
			int numberOfRegions, Compression.Algorithm compression,
			PreSplitAlgo preSplitAlgo, String startKey, String endKey,
			String rowKeyRange) {
		hareTable = new HareTable(connection, tableName);
		this.cfList = cfList;
		this.preSplit = preSplit;
		this.numberOfRegions = numberOfRegions;
		this.compression = compression;
		this.preSplitAlgo = preSplitAlgo;
		this.startKey = startKey;
		this.endKey = endKey;
		this.rowKeyRange = rowKeyRange;
	}

	public boolean exist() throws Exception {
		return hareTable.exists();
	}

	/**
	 * Assumes the table has at least one column family, since get(0) on an empty list throws.
	 */
	public String getFirstColumnFamilyName() throws Exception {
		System.out.println(hareTable.getName());
		System.out.println(hareTable.getColumnFamilyInfo().size());
		return hareTable.getColumnFamilyInfo().get(0).getColumnFamilyName();
	}

	public void createTable() throws Exception {
		MetaColumnFamily cf = null;

		// The new descriptors keep only the name and versions from the input list. Each family
		// gets this table's compression in place of whatever the input carried.
		for (MetaColumnFamily cfs : cfList) {
			cf = new MetaColumnFamily(cfs.getName());
			cf.setVersions(cfs.getVersions());
			cf.setCompression(this.compression);
			hareTable.addColumnFamilies(cf);
		}

		if (preSplit) {
			createTableWithPreSplit();
		} else {
			createTableWithoutPreSplit();
		}
	}

	private void createTableWithPreSplit() throws Exception {
		if (!this.preSplitAlgo.equals(PreSplitAlgo.Default)) {
			// Each comma-separated token becomes one split key; for example, "g,p" gives two keys
			// and so three regions.
			String[] splits = rowKeyRange.split(",");
			byte[][] splitsByteData = new byte[splits.length][];
			for (int i = 0; i < splits.length; i++) {
				splitsByteData[i] = Bytes.toBytes(splits[i]);
			}
			hareTable.createWithCustomPreSplit(splitsByteData);
		} else {
			hareTable.createWithDefaultPreSplit(Bytes.toBytes(startKey),
					Bytes.toBytes(endKey), numberOfRegions);
		}
	}

	private void createTableWithoutPreSplit() throws Exception {
		hareTable.create();
	}

	public void alterTable() throws Exception {
		// alter cf compression
		if (!this.compression.equals(Compression.Algorithm.NONE)) {
			List<MetaColumnFamily> metaColumnFamilies = hareTable
					.getColumnFamilyInfo();
			for (MetaColumnFamily metaColumnFamily : metaColumnFamilies) {
				metaColumnFamily.setCompression(this.compression);
				hareTable.updateColumnFamily(metaColumnFamily);
			}
		}
	}

	public String getTableName() {
		return hareTable.getName();
	}

	public HareTable getHareTable() {
		return hareTable;
	}

	public List<MetaColumnFamily> getCfList() {
		return cfList;
	}

	public boolean isPreSplit() {
		return preSplit;
	}

	public int getNumberOfRegions() {
		return numberOfRegions;
	}

	public Compression.Algorithm getCompression() {
		return compression;
	}
}
