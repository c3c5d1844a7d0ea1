/*
 * Reads HBase rows one page at a time and returns them as a TableObject that holds a sorted list
 * of column names and one map per row. Both queryAllData methods walk a ResultScanner and skip
 * rows before the first position of the page. They copy each cell under a "family:qualifier" key
 * and stop once a page's worth of rows is taken, while addQualifierName collects the distinct
 * column names as they appear. The first method gets its scanner from a QueryCriterion and also
 * builds string-valued rows; the second scans a whole table through the stored Connection.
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

/**
 * @description hbase data
 */
public class QueryData{

	private final Log logger = LogFactory.getLog(this.getClass().getName());
	
	private Connection hbaseConnection;
	
	/**
	 * Key under which the table-scan overload stores each row key; it is also the first entry of
	 * that overload's column list.
	 */
	public static String RowkeyString = ":key";
	
	/**
	 * Key for a row's 1-based rank within the returned page, set only by the criterion-based
	 * overload.
	 */
	public static String IdString = "id";
	
	public QueryData(Connection hbaseConnection){
		this.hbaseConnection = hbaseConnection;
	}
	
	/**
	 * Leaves hbaseConnection null, so an instance built this way can only use the QueryCriterion
	 * overload.
	 */
	public QueryData(){
		
	}
	

	public TableObject queryAllData(String rowCount,String page,QueryCriterion queryCriterion){
		String rowKey = "RowKey";
		TableObject resultObj = new TableObject();
        //total list
        List<String> qualifierNames = new ArrayList<String>();
        // line of data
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
        // 1-based scan position of the page's first row: rowCount "10" and page "3" give 10*2+1 =
        // 21. Non-numeric strings make Integer.valueOf throw NumberFormatException.
        int currentShowRow = (Integer.valueOf(rowCount)*(Integer.valueOf(page)-1))+1;
    	ResultScanner resultScanner = null;
        try{
        	QueryResult result = queryCriterion.query();
            resultScanner = result.getResultScanner();
            
         } catch (IOException e) {
        	// The IOException is rethrown as an unchecked exception, so callers see a failed query
        	// without a checked throws clause.
        	e.printStackTrace();
        	logger.error(e.getMessage());
        	throw new RuntimeException(e);
		}
        
        for(Result rs:resultScanner){
        	
        	// Once forLoopCount reaches currentShowRow, both advance together on every taken row,
        	// so each later row matches too. In the example above rows 21 to 30 are taken, and on
        	// the next row countRow is 11, which ends the loop.
        	if(forLoopCount == currentShowRow){
        		
        		if(countRow > showRow) break;
        		
        		// row map
        		qualifierStringMap = new HashMap<String, String>();
             	qualifierMap  = new HashMap<String, byte[]>();
            	
                for(KeyValue kv:rs.raw()){
                	//set data
                	rowkey = new String(kv.getRow());
                	qualifierName = new String(kv.getFamily())+":"+new String(kv.getQualifier());
                	qualifierValue = new String(kv.getValue());
                    
                	// get totalList
                	addQualifierName(qualifierNames,qualifierName);
                	
                	qualifierStringMap.put(qualifierName, qualifierValue);
                	qualifierMap.put(qualifierName, kv.getValue());
                	// All cells of one Result share a row, so this entry is rewritten with the
                	// same bytes; the string map takes its row key from the last cell, after the
                	// loop.
                	qualifierMap.put(rowKey, kv.getRow());
                }
                qualifierStringMap.put(rowKey, rowkey);
                
                // add id
            	qualifierStringMap.put(IdString, countRow+"");
            	qualifierMap.put(IdString, Bytes.toBytes(countRow+""));
            	
            	dataMap.add(qualifierMap);
            	dataStringMap.add(qualifierStringMap);
            	countRow++;
            	currentShowRow++;
        	} 
        	forLoopCount++;
        }
        resultScanner.close();
        // Names are sorted only after collection is complete; the row-key label is then put at
        // index 0 so it heads the column list.
        Collections.sort(qualifierNames);
        qualifierNames.add(0, rowKey);
        
        resultObj.setQualifierList(qualifierNames);
        resultObj.setDataStringMap(dataStringMap);
        resultObj.setDataMap(dataMap);
		return resultObj;
	}
	
	
	
	/**
	 * @param hTableName
	 * @param showRowCount
	 * @param page
	 * @return
	 * @throws Exception 
	 */
	public TableObject queryAllData(String hTableName, int showRowCount, int page) throws Exception{
		logger.debug("QueryData queryAllData");
		TableObject data = new TableObject();
		
		byte[] rowkey = null;
		String qualifierName = null;
		byte[] qualifierValue = null;
		
		int currentRow = 0;
		int forLoopCount = 0;
		// With showRowCount 10 and page 3 this is 21. Pre-increment makes forLoopCount the 1-based
		// scan position, so rows 1 to 20 are skipped and rows 21 to 30 are kept; row 31 pushes
		// currentRow to 11 and ends the scan.
		int showRowLowerBound = showRowCount * (page-1) + 1;
		
		List<String> qualifierList = null; //total list
 		Map<String, byte[]> rowDataMap = null;
		List<Map<String, byte[]>> dataMap = null;
		
		HTable table = new HTable(hbaseConnection.getConfig(), hTableName);
		qualifierList = new ArrayList<String>();
		dataMap = new ArrayList<Map<String, byte[] >>();
		
		Scan scan = new Scan();
		ResultScanner resultScanner = null;
		try {
			resultScanner = table.getScanner(scan);
			for(Result rs:resultScanner){
				if (++forLoopCount < showRowLowerBound) 		continue;	
				if (++currentRow > showRowCount)				break;
				
				rowDataMap = new HashMap<String, byte[]>();
				for(KeyValue kv:rs.raw()){
				
					rowkey = kv.getRow();
					qualifierName = new String(kv.getFamily())+":"+new String(kv.getQualifier());
					qualifierValue = kv.getValue();
					addQualifierName(qualifierList,qualifierName);
					rowDataMap.put(qualifierName, qualifierValue);	
				}
				rowDataMap.put(RowkeyString, rowkey);
				dataMap.add(rowDataMap);
			}
		} finally {
			// The scanner and table are released even when scanning throws.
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
	 * A linear search keeps each name once, in first-seen order; each call costs one pass over the
	 * names collected so far.
	 */
	private void addQualifierName(List<String> qualifierList, String qualifier){
        for(int i = 0; i < qualifierList.size(); i++){
           if (qualifierList.get(i).equals(qualifier)) return;
        }  
        
        qualifierList.add(qualifier);
    } 
	
}
