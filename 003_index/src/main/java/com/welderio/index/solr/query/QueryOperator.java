package com.welderio.index.solr.query;

/**
 * To prepare operator, such as AND and OR, in query. The combination of
 * {@link QueryCondition} and {@link QueryOperator} will become complex query.
 */
public class QueryOperator extends QueryElement {
	/**
	 * All available operators
	 *
	 */
	public enum Operator {
		/**
		 * The name() of each constant is written verbatim into the query string, so renaming one
		 * changes the query.
		 */
		AND, OR
	};

	/**
	 * The operator to IndexServer.
	 */
	private Operator operator;

	/**
	 * To initialize with operator.
	 * @param operator The operator to IndexServer.
	 */
	public QueryOperator(Operator operator) {
		// Typed as OPERATOR so buildQueryParams pops two operands when it reaches this element.
		super(Type.OPERATOR);
		this.operator = operator;
	}

	/**
	 * @return the operator.
	 */
	public Operator getOperator() {
		return operator;
	}
}
