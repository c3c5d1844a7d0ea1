/*
 * Holds one scan condition as strings: column family, qualifier, value, a relational operator name
 * and a logic operator name. The logic operator says how the condition joins the one before it.
 * relationalOperatorEnum maps the relational name onto HBase's CompareOp for QualifierCriterion.
 */
package com.welderio.hbaseclient.core;

import org.apache.hadoop.hbase.filter.CompareFilter;

public class QualifierQueryBean {
	/**
	 * QualifierCriterion compares against these values with equals. Only OPERATOR_OR changes its
	 * grouping.
	 */
	public static String OPERATOR_AND = "AND";
	public static String OPERATOR_OR = "OR";
	
	public static String OPERATOR_EQUAL = "EQUAL";
	public static String OPERATOR_GREATER = "GREATER";
	public static String OPERATOR_GREATER_OR_EQUAL = "GREATER_OR_EQUAL";
	public static String OPERATOR_LESS = "LESS";
	public static String OPERATOR_LESS_OR_EQUAL = "LESS_OR_EQUAL";
	public static String OPERATOR_NOT_EQUAL = "NOT_EQUAL";
	
	private String columnFamily;
	/**
	 * Read only by QualifierCriterion, and only for beans after the first; "OR" starts a new AND
	 * group.
	 */
	private String logicOperator;
	private String qualifier;
	private String relationalOperator;
	private String value;
	
	public QualifierQueryBean() {
		
	}

	public String getColumnFamily() {
		return columnFamily;
	}

	public void setColumnFamily(String columnFamily) {
		this.columnFamily = columnFamily;
	}

	public String getLogicOperator() {
		return logicOperator;
	}

	public void setLogicOperator(String logicOperator) {
		this.logicOperator = logicOperator;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getRelationalOperator() {
		return relationalOperator;
	}

	public void setRelationalOperator(String relationalOperator) {
		this.relationalOperator = relationalOperator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Matching is exact and case-sensitive. A null or unknown name such as "equal" returns NO_OP.
	 */
	public CompareFilter.CompareOp relationalOperatorEnum() {
		if (OPERATOR_EQUAL.equals(relationalOperator)) {
			return CompareFilter.CompareOp.EQUAL;
		} else if (OPERATOR_GREATER.equals(relationalOperator)) {
			return CompareFilter.CompareOp.GREATER;
		} else if (OPERATOR_GREATER_OR_EQUAL.equals(relationalOperator)) {
			return CompareFilter.CompareOp.GREATER_OR_EQUAL;
		} else if (OPERATOR_LESS.equals(relationalOperator)) {
			return CompareFilter.CompareOp.LESS;
		} else if (OPERATOR_LESS_OR_EQUAL.equals(relationalOperator)) {
			return CompareFilter.CompareOp.LESS_OR_EQUAL;
		} else if (OPERATOR_NOT_EQUAL.equals(relationalOperator)) {
			return CompareFilter.CompareOp.NOT_EQUAL;
		}
		return CompareFilter.CompareOp.NO_OP;
	}
}
