/*
 * Checks how QualifierCriterion turns a list of QualifierQueryBean conditions into an HBase
 * filter. Conditions linked by AND are gathered into a MUST_PASS_ALL list, each OR starts a new
 * group, and the groups are joined in a MUST_PASS_ONE list. A single condition comes back as a
 * bare SingleColumnValueFilter, and an empty list as null.
 */
package com.welderio.hbaseclient.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class QualifierCriterionTest {

	/**
	 * The first bean of a list is given a null logic operator since nothing precedes it. Every
	 * bean built here uses family cf.
	 */
	static QualifierQueryBean bean(String logic, String qualifier, String operator, String value) {
		QualifierQueryBean bean = new QualifierQueryBean();
		bean.setLogicOperator(logic);
		bean.setColumnFamily("cf");
		bean.setQualifier(qualifier);
		bean.setRelationalOperator(operator);
		bean.setValue(value);
		return bean;
	}

	@Test
	public void andRunsAreGroupedAndJoinedByOr() {
		QualifierCriterion criterion = new QualifierCriterion();
		// a AND b OR c AND d groups as (a AND b) OR (c AND d), which gives two entries in the
		// outer list.
		criterion.setQualifierQueryBeans(Arrays.asList(bean(null, "a", "EQUAL", "1"), bean("AND", "b", "GREATER", "2"),
				bean("OR", "c", "LESS", "3"), bean("AND", "d", "NOT_EQUAL", "4")));
		FilterList or = (FilterList) criterion.getfilters();
		assertEquals(FilterList.Operator.MUST_PASS_ONE, or.getOperator());
		assertEquals(2, or.getFilters().size());
		FilterList second = (FilterList) or.getFilters().get(1);
		assertEquals(FilterList.Operator.MUST_PASS_ALL, second.getOperator());
		SingleColumnValueFilter d = (SingleColumnValueFilter) second.getFilters().get(1);
		assertEquals("d", Bytes.toString(d.getQualifier()));
		assertEquals(CompareFilter.CompareOp.NOT_EQUAL, d.getOperator());
		// Rows that lack the tested column are filtered out, not passed.
		assertTrue(d.getFilterIfMissing());
	}

	@Test
	public void singleConditionAndEmptyList() {
		QualifierCriterion criterion = new QualifierCriterion();
		// An operator name that is not recognised maps to NO_OP and does not throw.
		criterion.setQualifierQueryBeans(Arrays.asList(bean(null, "a", "unknown", "1")));
		assertEquals(CompareFilter.CompareOp.NO_OP, ((SingleColumnValueFilter) criterion.getfilters()).getOperator());
		List<QualifierQueryBean> none = new ArrayList<QualifierQueryBean>();
		criterion.setQualifierQueryBeans(none);
		assertTrue(!criterion.hasFilters());
		assertNull(criterion.getfilters());
	}
}
