/*
 * Pairs a column name with a value data type string, both fixed at construction. toString returns
 * only the column name, so anything that displays these objects shows that name.
 */
package com.welderio.hbaseclient.core;

public class QualifierByDataTypeList {

	private String columnName;
	private String valueDataType;
	public QualifierByDataTypeList(String columnName, String valueDataType) {
		this.columnName = columnName;
		this.valueDataType = valueDataType;
	}

	/**
	 * @return the valueDataType
	 */
	public String getValueDataType() {
		return valueDataType;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}
	@Override
	public String toString() {

		return columnName;

	}
}
