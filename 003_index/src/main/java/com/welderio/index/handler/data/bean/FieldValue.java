package com.welderio.index.handler.data.bean;

import com.welderio.index.handler.schema.bean.Field;

/**
 * One field of a document row. The constructor takes the HBase form "family:qualifier" and keeps
 * the index form; the setter stores the name as given.
 */
public class FieldValue {

	private String fieldName;
	private String value;

	public FieldValue() {
	}

	public FieldValue(String fieldName, String value) {
		// "cf:q" becomes "cf_colon_q"; a name with no colon is kept.
		this.fieldName = Field.encodeHBaseFieldName(fieldName);
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Stored as given, so an HBase-form name must be encoded before it is set here.
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
