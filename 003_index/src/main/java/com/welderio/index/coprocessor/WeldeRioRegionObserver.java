/*
 * Keeps a Solr index in step with an HBase table by reacting to row writes and deletes after they
 * are applied. Each hook reads the ZooKeeper host from the region configuration key "arg1". It
 * builds a fresh cloud connection and IndexService for that one call, and stores the table name in
 * a field. A put becomes an "id" field plus one "family:qualifier" field per cell. A delete
 * removes the matching fields and drops the whole document once only its id exists. Any exception
 * from indexing is logged and not rethrown.
 */
package com.welderio.index.coprocessor;

import com.welderio.index.IndexConnectionFactory;
import com.welderio.index.IndexConnectionInfo;
import com.welderio.index.handler.data.bean.FieldValue;
import com.welderio.index.handler.schema.bean.Field;
import com.welderio.index.service.IndexService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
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
	private static Log logger = LogFactory.getLog(WeldeRioRegionObserver.class.getName());
	/**
	 * Both hooks write this field, and compositeData4DeleteIndex reads it, so each hook must set
	 * it before calling a helper that uses it.
	 */
	private String tableName;
	@Override
	public void postPut(ObserverContext<RegionCoprocessorEnvironment> e,
			Put put, WALEdit edit, Durability durability) throws IOException {
		try {

			List<String> indexServiceHostandPorts = new ArrayList<>();
			List<FieldValue> data4IndexList = this.compositeData4PutIndex(put);
			tableName = e.getEnvironment().getRegion().getTableDesc().getTableName().getNameAsString();
			String rowkey = Bytes.toString(put.getRow());
			indexServiceHostandPorts.add(e.getEnvironment().getConfiguration().get("arg1"));
			IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
			IndexService indexService = new IndexService(indexConnection);
			// Chooses update when a document for this row key already exists, and create
			// otherwise.
			if(indexService.isRowExist(tableName, rowkey)){
				indexService.updateIndex(tableName, data4IndexList);
			}else{
				indexService.createIndex(tableName, data4IndexList);
			}
		} catch (Exception e1) {
			logger.error(e1);
		}
	}
	@Override
	public void postDelete(ObserverContext<RegionCoprocessorEnvironment> e,
			Delete delete, WALEdit edit, Durability durability) throws IOException {
		try {
			List<String> indexServiceHostandPorts = new ArrayList<>();
			// Must be set before compositeData4DeleteIndex, which passes this field to every
			// IndexService call.
			tableName = e.getEnvironment().getRegion().getTableDesc().getTableName().getNameAsString();
			String rowkey = Bytes.toString(delete.getRow());
			indexServiceHostandPorts.add(e.getEnvironment().getConfiguration().get("arg1"));
			IndexConnectionInfo indexConnection = IndexConnectionFactory.createCloudSolrConnection(indexServiceHostandPorts);
			IndexService indexService = new IndexService(indexConnection);
			compositeData4DeleteIndex(delete,indexService);
			// Runs after the field removals above, so it sees the document as they left it; only
			// when nothing but the id remains is the whole document deleted.
			if(indexService.isRowOnlyExistId(tableName, rowkey)){
				indexService.deleteIndex(tableName, rowkey);
			}
		} catch (Exception e1) {
			logger.error(e1);
		}
	}
	/**
	 * Builds the put's list: "id" with the row key first, then one "family:qualifier" entry per
	 * cell. Row "r1" with cf:name = "Bob" gives [id=r1, cf:name=Bob]; two cells for one column
	 * give two entries of the same name.
	 */
	private List<FieldValue> compositeData4PutIndex(Put put) {
		logger.debug("WeldeRioRegionObserver compositeData4PutIndex");
		List<FieldValue> returnDataList = new ArrayList<>();
		FieldValue fieldValue = null;
		String fieldName="",value="";		
		fieldName = "id";
		value = Bytes.toString(put.getRow());
		fieldValue = new FieldValue(fieldName, value);
		returnDataList.add(fieldValue);
		Map<byte[], List<Cell>> map=put.getFamilyCellMap();
		byte[] cfName;
		List<Cell> innerData=null;
		for(Iterator<byte[]> it=map.keySet().iterator();it.hasNext();){
			cfName=it.next();
			innerData=map.get(cfName);
			for(Iterator<Cell> innerIt=innerData.iterator();innerIt.hasNext();){
				Cell cell = innerIt.next();
				// Byte arrays are decoded with offset and length because a cell's backing arrays
				// can hold other data around its own bytes.
				fieldName = Bytes.toString(cell.getFamilyArray(),cell.getFamilyOffset(),
							  cell.getFamilyLength())+":"+
							  Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),
							  cell.getQualifierLength());
				value = Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength());
				fieldValue = new FieldValue(fieldName, value);
				returnDataList.add(fieldValue);
			}
		}
		return returnDataList;
	}
	/**
	 * Removes the index fields named by the delete's cells, making one IndexService call per cell
	 * and using the tableName field set by postDelete. A family with a single cell is checked for
	 * an empty qualifier. Families with several cells are treated as plain columns, so cf:a and
	 * cf:b each remove their own field.
	 */
	private void compositeData4DeleteIndex(Delete delete, IndexService indexService) throws Exception {
		logger.debug("WeldeRioRegionObserver compositeData4DeleteIndex");
		Field field = null;
		String rowkey=Bytes.toString(delete.getRow());
		String cfandQualifierName="";
		String qualifierName="";
		Map<byte[], List<Cell>> map=delete.getFamilyCellMap();
		byte[] cfName;
		List<Cell> innerData=null;
		for(Iterator<byte[]> it=map.keySet().iterator();it.hasNext();){
			cfName=it.next();
			innerData=map.get(cfName);
			if(innerData.size() == 1){
				for(Iterator<Cell> innerIt=innerData.iterator();innerIt.hasNext();){
					Cell cell = innerIt.next();
					qualifierName = Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength());
					cfandQualifierName = Bytes.toString(cell.getFamilyArray(),cell.getFamilyOffset(),
										  cell.getFamilyLength())+":"+qualifierName;
					// an empty qualifier stands for the whole column family
					if(qualifierName.equals("")){
						field = new Field(Bytes.toString(cfName));
					    // For example, a cell for family "cf" with no qualifier passes Field("cf")
					    // to the wildcard removal rather than "cf:".
					    indexService.deleteWildCardFieldByIndex(tableName, rowkey, field);
					    continue;
					}
					field = new Field(cfandQualifierName);
					indexService.deleteFieldByIndex(tableName, rowkey, field);
				}
			}else{
				for(Iterator<Cell> innerIt=innerData.iterator();innerIt.hasNext();){
					Cell cell = innerIt.next();
					cfandQualifierName = Bytes.toString(cell.getFamilyArray(),cell.getFamilyOffset(),
										  cell.getFamilyLength())+":"+
										  Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),
										  cell.getQualifierLength());

					field = new Field(cfandQualifierName);
					indexService.deleteFieldByIndex(tableName, rowkey, field);
				}
			}
		}
		
	}

}
