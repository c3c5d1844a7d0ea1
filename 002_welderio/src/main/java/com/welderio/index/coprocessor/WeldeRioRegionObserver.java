/*
 * Keeps a Solr index in step with an HBase table as a region observer. After each put it writes
 * the row as an index document, and after each delete it removes the matching fields and, once
 * only the id is left, the whole document. For every call, both hooks read the index service
 * address from configuration key arg1, open a cloud Solr connection and wrap it in an
 * IndexService. The tableName field is shared state: each hook sets it before
 * compositeData4DeleteIndex reads it.
 */
package com.welderio.index.coprocessor;

import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.service.IndexService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;

public class WeldeRioRegionObserver extends BaseRegionObserver {

	private static Log logger = LogFactory.getLog(WeldeRioRegionObserver.class
			.getName());
	/**
	 * Written by both hooks on every call and read by the delete helper.
	 */
	private String tableName;

	@Override
	public void postPut(ObserverContext<RegionCoprocessorEnvironment> e,
			Put put, WALEdit edit, Durability durability) throws IOException {
		try {
			List<String> indexServiceHostandPorts = new ArrayList<String>();
			List<FieldValue> data4IndexList = compositeData4PutIndex(put);
			tableName = e.getEnvironment().getRegion().getTableDesc()
					.getTableName().getNameAsString();
			String rowkey = Bytes.toString(put.getRow());
			// Only one address is added; if arg1 is absent, Configuration.get returns null and
			// that null goes into the list.
			indexServiceHostandPorts.add(e.getEnvironment().getConfiguration()
					.get("arg1"));
			IndexConnectionInfo indexConnection = IndexConnectionFactory
					.createCloudSolrConnection(indexServiceHostandPorts);
			IndexService indexService = new IndexService(indexConnection);
			// An existing row is updated and a new row is created, both from the full field list
			// built out of this put.
			if (indexService.isRowExist(tableName, rowkey)) {
				indexService.updateIndex(tableName, data4IndexList);
			} else {
				indexService.createIndex(tableName, data4IndexList);
			}
		} catch (Exception e1) {
			// Any failure is only logged and the hook returns normally, so the HBase put itself
			// still stands.
			logger.error(e1);
		}

	}

	@Override
	public void postDelete(ObserverContext<RegionCoprocessorEnvironment> e,
			Delete delete, WALEdit edit, Durability durability)
			throws IOException {
		try {
			List<String> indexServiceHostandPorts = new ArrayList<String>();
			// This must run before compositeData4DeleteIndex, which passes the field to every
			// IndexService call.
			tableName = e.getEnvironment().getRegion().getTableDesc()
					.getTableName().getNameAsString();
			String rowkey = Bytes.toString(delete.getRow());
			indexServiceHostandPorts.add(e.getEnvironment().getConfiguration()
					.get("arg1"));
			IndexConnectionInfo indexConnection = IndexConnectionFactory
					.createCloudSolrConnection(indexServiceHostandPorts);
			IndexService indexService = new IndexService(indexConnection);
			compositeData4DeleteIndex(delete, indexService);
			
			// The check runs after the field deletions, so it sees the document as those deletions
			// left it.
			if (indexService.isRowOnlyExistId(tableName, rowkey)) {
				indexService.deleteIndex(tableName, rowkey);
			}
		} catch (Exception e1) {
			logger.error(e1);
		}
	}

	private List<FieldValue> compositeData4PutIndex(Put put) {
		logger.debug("WeldeRioRegionObserver compositeData4PutIndex");
		List<FieldValue> returnDataList = new ArrayList<FieldValue>();

		FieldValue fieldValue = null;
		String fieldName = "";
		String value = "";
		// Add id field
		fieldName = "id";
		// The row key becomes the id field, always first in the list; e.g. row r1 with cell
		// info:name=bob yields [id=r1, info:name=bob].
		value = Bytes.toString(put.getRow());
		fieldValue = new FieldValue(fieldName, value);
		returnDataList.add(fieldValue);

		Map<byte[], List<Cell>> map = put.getFamilyCellMap();
		List<Cell> innerData = null;
		// The map key named rowkey holds the column family bytes; the cells under it supply each
		// family and qualifier.
		for (byte[] rowkey : map.keySet()) {
			innerData = map.get(rowkey);
			for (Cell cell : innerData) {
				fieldName = Bytes.toString(cell.getFamilyArray(),
						cell.getFamilyOffset(), cell.getFamilyLength())
						+ ":"
						+ Bytes.toString(cell.getQualifierArray(),
								cell.getQualifierOffset(),
								cell.getQualifierLength());
				value = Bytes.toString(cell.getValueArray(),
						cell.getValueOffset(), cell.getValueLength());
				fieldValue = new FieldValue(fieldName, value);
				returnDataList.add(fieldValue);
			}
		}
		return returnDataList;

	}

	private void compositeData4DeleteIndex(Delete delete, IndexService indexService) throws Exception {
		logger.debug("WeldeRioRegionObserver compositeData4DeleteIndex");
		Field field = null;
		String rowkey = Bytes.toString(delete.getRow());
		String cfandQualifierName = "";
		String qualifierName = "";
		Map<byte[], List<Cell>> map = delete.getFamilyCellMap();
		List<Cell> innerData = null;
		for (byte[] cfName : map.keySet()) {
			innerData = map.get(cfName);
			// A family with one cell may be a whole-family delete, which HBase records as a cell
			// with an empty qualifier; only this branch checks for that.
			if (innerData.size()==1) {
				for (Cell cell : innerData) {
					qualifierName = Bytes.toString(cell.getQualifierArray(),
							cell.getQualifierOffset(),
							cell.getQualifierLength());
					cfandQualifierName = Bytes.toString(cell.getFamilyArray(),
							cell.getFamilyOffset(),
							cell.getFamilyLength())
							+ ":" + qualifierName;
					if (qualifierName.equals("")) {
						// Wildcard deletion uses the bare family name, e.g. Field("info") for a
						// delete of family info.
						field = new Field(Bytes.toString(cfName));
						indexService.deleteWildCardFieldByIndex(tableName, rowkey, field);
					} else {
						field = new Field(cfandQualifierName);
						indexService.deleteFieldByIndex(tableName, rowkey, field);
					}
				}
			} else {
				// With several cells, each is a column delete named family:qualifier, e.g.
				// info:name and info:age give two deleteFieldByIndex calls.
				for (Cell cell : innerData) {
					cfandQualifierName = Bytes.toString(cell.getFamilyArray(),
							cell.getFamilyOffset(),
							cell.getFamilyLength())
							+ ":"
							+ Bytes.toString(cell.getQualifierArray(),
									cell.getQualifierOffset(),
									cell.getQualifierLength());
					field = new Field(cfandQualifierName);
					indexService.deleteFieldByIndex(tableName, rowkey, field);
				}
			}
		}
	}

}
