package com.welderio.index.solr.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * To prepare the structured query to IndexServer. 
 * 
 */
public class QueryParameter {
	/**
	 * The default query return fields are id
	 */
	private static final String DEFAULT_QUERY_FL = "id";

	/**
	 * The query with satisfied conditions and operators. Only post-order
	 * conditions and operators will be accepted.
	 */
	private List<QueryElement> queryElements;

	/**
	 * The return fields of query result.
	 */
	private String fl;

	/**
	 * The number of rows as return
	 */
	private int rows;
	
	private int start;
	
	/**
	 * Set true, if indent only to json
	 */
	private boolean indent = true;
	
	/**
	 * Set json, if indent only to json otherwise set xml
	 */
	private String wt = "json";

	/**
	 * To initialize with default return field {@link #DEFAULT_QUERY_FL}
	 */
	public QueryParameter() {
		// Stack is used only as a List here; elements are read by index in insertion order.
		this.queryElements = new Stack<QueryElement>();
		this.fl = DEFAULT_QUERY_FL;
	}

	/**
	 * To initialize with specified fields to return
	 */
	public QueryParameter(String fl) {
		this.queryElements = new ArrayList<QueryElement>();
		this.fl = fl;
	}
	
	/**
	 * @return The query conditions in IndexServer query format.
	 */
	public String buildQueryParams() {
		Stack<String> stack = new Stack<String>();
		QueryElement element = null;
		QueryCondition cond = null;
		QueryOperator operator = null;
		// Elements must be in post-order: every operator needs two earlier results on the stack,
		// otherwise pop throws EmptyStackException.
		for (int i = 0; i < this.queryElements.size(); i++) {
			element = this.queryElements.get(i);
			if (element.isOperand()) {
				cond = (QueryCondition) element;
				stack.push(cond.buildPair());
			} else {
				operator = (QueryOperator) element;
				// The most recent result is written first, so conditions a, b then AND give
				// "(b+AND+a)", reversed from push order; the parentheses keep the grouping.
				String operand1 = stack.pop();
				String operand2 = stack.pop();
				StringBuilder mix = new StringBuilder("(");
				mix.append(operand1).append("+")
				.append(operator.getOperator().toString()).append("+")
				.append(operand2).append(")");
				stack.push(mix.toString());
			}
		}
		
		// An empty element list throws EmptyStackException here; extra leftover operands are
		// silently ignored and only the last result is returned.
		return stack.pop();
	}

	/**
	 * To push {@link QueryCondition} or {@link QueryOperator} in post-order
	 * @param element The {@link QueryCondition} or {@link QueryOperator}
	 */
	public void pushPostOrderQueryElement(QueryElement element) {
		// Appends at the end; order of calls defines the post-order sequence.
		this.queryElements.add(element);
	}	

	/**
	 * @return the indent
	 */
	public boolean isIndent() {
		return indent;
	}

	/**
	 * @param indent the indent to set
	 */
	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	/**
	 * @return the wt
	 */
	public String getWt() {
		return wt;
	}

	/**
	 * @param wt the wt to set
	 */
	public void setWt(String wt) {
		this.wt = wt;
	}

	/**
	 * @return the stack
	 */
	public List<QueryElement> getStack() {
		return queryElements;
	}

	/**
	 * @return the fl
	 */
	public String getFl() {
		return fl;
	}

	/**
	 * @return the rows
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * @param rows the rows to set
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(int start) {
		this.start = start;
	}
}
