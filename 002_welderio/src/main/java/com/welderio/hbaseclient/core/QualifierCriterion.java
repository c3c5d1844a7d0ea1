/*
 * Builds an HBase scan filter from an ordered list of column-value conditions. Each condition
 * becomes a SingleColumnValueFilter. Consecutive conditions are collected into a group, and a
 * condition whose logic operator is "OR" closes the current group and starts a new one. Groups
 * with several members become MUST_PASS_ALL lists, and the groups are then joined by a
 * MUST_PASS_ONE list. getfilters needs a non-null list, which is what hasFilters checks first.
 */
package com.welderio.hbaseclient.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class QualifierCriterion {
	private List<QualifierQueryBean> qualifierQueryBeans;

	public List<QualifierQueryBean> getQualifierQueryBeans() {
		return qualifierQueryBeans;
	}

	public void setQualifierQueryBeans(
			List<QualifierQueryBean> qualifierQueryBeans) {
		this.qualifierQueryBeans = qualifierQueryBeans;
	}

	public boolean hasFilters() {
		if (qualifierQueryBeans == null || qualifierQueryBeans.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rule : consecutive AND conditions are grouped together, and the groups
	 * are joined by OR.
	 * 
	 * @return Filter
	 */
	public Filter getfilters() {
		Filter mainFilter = null;
		// An empty list skips all branches and returns null, so callers must not pass the result
		// to a scan unchecked.
		if (!qualifierQueryBeans.isEmpty()) {
			if (qualifierQueryBeans.size() == 1) {
				QualifierQueryBean bean = qualifierQueryBeans.get(0);
				SingleColumnValueFilter filter = new SingleColumnValueFilter(
						Bytes.toBytes(bean.getColumnFamily()),
						Bytes.toBytes(bean.getQualifier()),
						bean.relationalOperatorEnum(),
						Bytes.toBytes(bean.getValue()));
				// Rows that do not have this column are dropped rather than passed through, so a
				// condition on a missing column never matches.
				filter.setFilterIfMissing(true);
				mainFilter = filter;
			} else {
				List<Filter> orFilters = new ArrayList<Filter>();
				List<Filter> andFilters = new ArrayList<Filter>();

				QualifierQueryBean bean = null;
				SingleColumnValueFilter filter1 = null;
				// Add the first filter
				bean = qualifierQueryBeans.get(0);
				filter1 = new SingleColumnValueFilter(Bytes.toBytes(bean
						.getColumnFamily()), Bytes.toBytes(bean.getQualifier()),
						bean.relationalOperatorEnum(),
						Bytes.toBytes(bean.getValue()));
				filter1.setFilterIfMissing(true);
				andFilters.add(filter1);

				// Example: beans A, B(AND), C(OR), D(AND) give groups [A,B] and [C,D], so the
				// result is MUST_PASS_ONE(MUST_PASS_ALL(A,B), MUST_PASS_ALL(C,D)). The first
				// bean's logic operator is never read.
				for (int i = 1; i < qualifierQueryBeans.size(); i++) {
					bean = qualifierQueryBeans.get(i);
					// Anything other than exactly "OR", including null or "AND", keeps the bean in
					// the current group.
					if (QualifierQueryBean.OPERATOR_OR.equals(bean
							.getLogicOperator())) {
						if (andFilters.size() == 1) {
							orFilters.add(andFilters.get(0));
						} else if (andFilters.size() > 1) {
							orFilters.add(new FilterList(
									FilterList.Operator.MUST_PASS_ALL, andFilters));
						}

						andFilters = new ArrayList<Filter>();
					}

					filter1 = new SingleColumnValueFilter(Bytes.toBytes(bean
							.getColumnFamily()), Bytes.toBytes(bean
							.getQualifier()), bean.relationalOperatorEnum(),
							Bytes.toBytes(bean.getValue()));
					filter1.setFilterIfMissing(true);
					andFilters.add(filter1);

					// The last bean flushes the open group. The list has at least two beans here,
					// so this runs exactly once.
					if (i == qualifierQueryBeans.size() - 1) {
						if (andFilters.size() == 1) {
							orFilters.add(andFilters.get(0));
						} else if (andFilters.size() > 1) {
							orFilters.add(new FilterList(
									FilterList.Operator.MUST_PASS_ALL, andFilters));
						}
					}
				}

				// A single group, for example when every operator is AND, is returned on its own
				// without an OR wrapper.
				if (orFilters.size() == 1) {
					mainFilter = orFilters.get(0);
				} else {
					mainFilter = new FilterList(FilterList.Operator.MUST_PASS_ONE,
							orFilters);
				}
			}
		}

		return mainFilter;
	}
}
