package com.welderio.index.handler.schema.bean;

import java.util.List;

/**
 * Gson target for the "schema" object of a schema reply.
 */
public class Schema {

	private String name;
	private List<Field> fields;

	/**
	 * Joins the index names of the fields with commas, e.g. for the fieldnames parameter of an
	 * import or the field list a mapper matches cells against.
	 */
	public static String concatFields(List<Field> fields) {
		// An empty list gives an empty string; a null list throws NullPointerException.
		StringBuilder names = new StringBuilder();
		for (Field field : fields) {
			if (names.length() > 0) {
				names.append(",");
			}
			// Encoding a second time changes nothing, since an encoded name has no colon left.
			names.append(Field.encodeHBaseFieldName(field.getName()));
		}
		return names.toString();
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
}
