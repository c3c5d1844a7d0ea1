package com.welderio.index.solr.query;

import com.welderio.index.handler.schema.bean.Field;

/**
 * To prepare conditions, such as key=value, in query. The combination of
 * {@link QueryCondition} and {@link QueryOperator} will become complex query.
 */
public class QueryCondition extends QueryElement {
	/**
	 * All available Operators
	 */
	public enum Operator {
		EQ // Equal
	}

	/**
	 * Which column to query.
	 */
	private Field column;

	/**
	 * The value of column.
	 */
	private String value;

	/**
	 * What operator between key and value
	 */
	private Operator relationalOperator;

	/**
	 * To initialize with key, value and operator
	 * 
	 * @param column The column name
	 * @param value The value of specified column
	 * @param relationalOperator the query operator,such as equal
	 */
	public QueryCondition(String column, String value, Operator relationalOperator) {
		// Marks this element as an operand so QueryParameter pushes its pair instead of popping
		// operands.
		super(Type.OPERAND);
		this.column = new Field(column);
		this.value = value;
		this.setRelationalOperator(relationalOperator);
	}

	/**
	 * @return The pair as key:value
	 */
	public String buildPair() {
		StringBuilder aQuery = new StringBuilder("");

		// Only EQ produces output; any other operator yields an empty string, and a null operator
		// throws NullPointerException here. For column "name" and value "bob" the pair is
		// "name:bob", with the value appended unescaped.
		if (this.relationalOperator.equals(Operator.EQ)) {
			aQuery.append(column.getName()).append(":").append(value);
		}
		return aQuery.toString();
	}

	/**
	 * @return the relationalOperator
	 */
	public Operator getRelationalOperator() {
		return relationalOperator;
	}

	/**
	 * @param relationalOperator the relationalOperator to set
	 */
	public void setRelationalOperator(Operator relationalOperator) {
		this.relationalOperator = relationalOperator;
	}
}
