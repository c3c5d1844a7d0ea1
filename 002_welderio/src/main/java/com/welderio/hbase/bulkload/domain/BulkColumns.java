/*
 * Holds the ordered column list that describes each input record and maps the fields of a split
 * line onto column names by position. The row-key flag is computed once from the list given to the
 * constructor, and setColumns leaves it as it was. BadLineException reports a line whose field
 * count or index does not fit the list.
 */
package com.welderio.hbase.bulkload.domain;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulkColumns {
	private List<BulkColumn> columns;
	private boolean rowKeySet = false;
	
	public BulkColumns(List<BulkColumn> columns) {
		this.columns = columns;
		boolean set = false;
		for (BulkColumn column : this.columns) {
			if (column.isKey()) {
				set = true;
				break;
			}
		}
		this.rowKeySet = set;
	}
	
	public int size() {
		return this.columns.size();
	}

	public boolean hasAnyRowKey() {
		return rowKeySet;
	}

	public BulkColumn getRowKeyColumn() {
		for (BulkColumn column : this.columns) {
			if (column.isKey()) {
				return column;
			}
		}
		return null;
	}
	
	public int getRowKeyColumnIndex(){
		for (int i = 0; i < this.columns.size(); i++) {
			if(this.columns.get(i).isKey()){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Columns are matched by name, not by identity. If no name matches, the result is the list
	 * size rather than -1, so with three columns a miss yields 3.
	 */
	public int getColumnIndex(BulkColumn column){
		int index=0;
		for(BulkColumn c : this.columns){
			if(c.getName().equals(column.getName())){
				break;
			}
			index++;
		}
		return index;
	}
	
	/**
	 * Any failure of the list lookup, such as an index past the end, is reported as a bad line.
	 */
	public BulkColumn getColumnByIndex(int index) throws BadLineException{
		BulkColumn column;
		try {
			column = this.columns.get(index);
		} catch (Exception e) {
			throw new BadLineException("Excessive columns");
		}
		return column;
	}
	/**
	 * The field count must equal the column count exactly. The LinkedHashMap keeps column order,
	 * so fields [k, v] over columns (row, cf:a) map row to k and cf:a to v.
	 */
	public Map<String, String> getColumnValueMapping(String[] data ) throws BadLineException {
		if(data.length == this.columns.size()){
			Map<String, String> result = new LinkedHashMap<String, String>();
			for (int i=0; i<data.length; i++) {
				result.put(this.columns.get(i).getName(), data[i]);
			}
			return result;
		}else{
			throw new BadLineException("Excessive columns");

		}
	}
	
	public void setColumns(List<BulkColumn> newBulkColumns){
		this.columns=newBulkColumns;
	}
	public static class BadLineException extends Exception {
		private static final long serialVersionUID = 1L;
		public BadLineException(String err) {
			super(err);
		}
	}
}
