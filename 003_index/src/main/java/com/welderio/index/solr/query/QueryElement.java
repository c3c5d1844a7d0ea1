package com.welderio.index.solr.query;

/**
 * An element could be {@link QueryCondition} or {@link QueryOperator}. 
 */
public abstract class QueryElement{
	/**
	 * All available types.
	 */
	enum Type {
		/**
		 * Every concrete element must pass exactly one of these so buildQueryParams can tell
		 * operands from operators.
		 */
		OPERAND, // QueryCondition
		OPERATOR // QueryOperator
	}

	/**
	 * The type of element. It could be OPERAND or OPERATOR
	 */
	private Type type;

	/**
	 * To initialize with {@link #type}
	 * @param type the type.
	 */
	public QueryElement(Type type) {
		this.type = type;
	}

	/**
	 * @return {@code True} if {@link #type} is OPERAND, otherwise return {@code False}
	 */
	public boolean isOperand() {
		// Throws NullPointerException if the element was built with a null type.
		return this.type.equals(Type.OPERAND);
	}

	/**
	 * @return {@code True} if {@link #type} is OPERATOR, otherwise return {@code False}
	 */
	public boolean isOperator() {
		return this.type.equals(Type.OPERATOR);
	}
}
