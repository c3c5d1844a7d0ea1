/*
 * Checks that QueryParameter turns elements pushed in postfix order into a bracketed query. AND
 * joins the two conditions before it, then OR joins that group with id:3, and the later operand is
 * written first: (id:3 OR (id:2 AND ...)).
 */
package com.welderio.index.solr.query;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryParameterTest {

	@Test
	public void postOrderElementsBuildTheQuery() {
		QueryParameter parameter = new QueryParameter();
		parameter.pushPostOrderQueryElement(new QueryCondition("cf1:col1", "x", QueryCondition.Operator.EQ));
		parameter.pushPostOrderQueryElement(new QueryCondition("id", "2", QueryCondition.Operator.EQ));
		parameter.pushPostOrderQueryElement(new QueryOperator(QueryOperator.Operator.AND));
		parameter.pushPostOrderQueryElement(new QueryCondition("id", "3", QueryCondition.Operator.EQ));
		parameter.pushPostOrderQueryElement(new QueryOperator(QueryOperator.Operator.OR));
		// HBase names are written in their index form, so the colon stays the field/value separator
		assertEquals("(id:3+OR+(id:2+AND+cf1_colon_col1:x))", parameter.buildQueryParams());
		// No field list is set here, so "id" is what getFl gives by default.
		assertEquals("id", parameter.getFl());
	}
}
