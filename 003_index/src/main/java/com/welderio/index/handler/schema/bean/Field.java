package com.welderio.index.handler.schema.bean;

/**
 * An index field. Users name fields in HBase form "family:qualifier"; the index holds the same name
 * with the colon encoded, since a colon separates field and value in an index query. The
 * constructors encode, the setters store the name as given.
 */
public class Field {

	private static final String HBASE_SEPARATOR = ":";
	/**
	 * This text must never occur in a user's name, or decoding would turn it into a colon.
	 */
	private static final String ENCODED_SEPARATOR = "_colon_";

	private String name;
	private String type;
	private boolean indexed;
	private boolean stored;
	private boolean multiValued;

	public Field(String name) {
		this.name = encodeHBaseFieldName(name);
	}

	public Field(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
		this(name);
		this.type = type;
		this.indexed = indexed;
		this.stored = stored;
		this.multiValued = multiValued;
	}

	/**
	 * "cf:q" gives the index name; a name that holds no colon, such as "id" or one already
	 * encoded, is returned unchanged.
	 */
	public static String encodeHBaseFieldName(String name) {
		// Every colon is replaced, so "a:b:c" gives "a_colon_b_colon_c". A null name throws
		// NullPointerException.
		return name.replace(HBASE_SEPARATOR, ENCODED_SEPARATOR);
	}

	/**
	 * Turns an index name back into "family:qualifier"; a name in HBase form is returned
	 * unchanged.
	 */
	public static String decodeHBaseFeildName(String name) {
		return name.replace(ENCODED_SEPARATOR, HBASE_SEPARATOR);
	}

	public String getHBaseFamily() {
		String hbaseName = decodeHBaseFeildName(name);
		// A name with no colon, such as "id", gives indexOf -1 and so throws
		// StringIndexOutOfBoundsException.
		return hbaseName.substring(0, hbaseName.indexOf(HBASE_SEPARATOR));
	}

	public String getHBaseQualifier() {
		String hbaseName = decodeHBaseFeildName(name);
		// Takes what follows the first colon: "cf:a:b" gives "a:b". With no colon, indexOf + 1 is
		// 0 and the whole name is returned.
		return hbaseName.substring(hbaseName.indexOf(HBASE_SEPARATOR) + 1);
	}

	public String getName() {
		return name;
	}

	/**
	 * Stored as given; pass the encoded form.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isIndexed() {
		return indexed;
	}

	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}

	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public void setMultiValued(boolean multiValued) {
		this.multiValued = multiValued;
	}
}
