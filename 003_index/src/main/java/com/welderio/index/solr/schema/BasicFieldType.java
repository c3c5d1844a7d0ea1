package com.welderio.index.solr.schema;

/**
 * The basic field types used for solr fields.
 */
public enum BasicFieldType {
	/**
	 * The lower-case names from getLowerCase are the form used for field type names.
	 */
	Int, Float, Long, Double, Date, String, TinyInt, TinyFloat, TinyLong, TinyDouble, TinyDate, Binary, Random;
	
	public static String getLowerCase(BasicFieldType type) {
		// For example, TinyDate gives "tinydate".
		return type.toString().toLowerCase();
	}
}
