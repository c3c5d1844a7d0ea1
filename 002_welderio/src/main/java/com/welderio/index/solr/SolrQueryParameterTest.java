/*
 * Prints the query strings that QueryParameter builds from elements pushed in post-order, with no
 * assertions. The first test pushes a single condition. The second pushes two conditions followed
 * by an AND operator, the post-order form of col1 = 12 AND col2 = abc.
 */
package com.welderio.index.solr;

import com.welderio.index.solr.query.QueryCondition;
import com.welderio.index.solr.query.QueryOperator;
import com.welderio.index.solr.query.QueryParameter;

import org.junit.Before;
import org.junit.Test;

public class SolrQueryParameterTest {
	
	@Before
    public void setUp() throws Exception {
	}

    @Test
    public void testbuildQueryParams1(){
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("col1", "12", QueryCondition.Operator.EQ);

        queryParameter.pushPostOrderQueryElement(cond1);

        System.out.println(queryParameter.buildQueryParams());
    }

    @Test
    public void testbuildQueryParams2(){
        QueryParameter queryParameter = new QueryParameter();
        QueryCondition cond1 = new QueryCondition("col1", "12", QueryCondition.Operator.EQ);
        QueryCondition cond2 = new QueryCondition("col2", "abc", QueryCondition.Operator.EQ);
        QueryOperator operator1 = new QueryOperator(QueryOperator.Operator.AND);

        queryParameter.pushPostOrderQueryElement(cond1);
        queryParameter.pushPostOrderQueryElement(cond2);
        // The operator is pushed after both of its operands, as post-order requires.
        queryParameter.pushPostOrderQueryElement(operator1);

        System.out.println(queryParameter.buildQueryParams());
    }
}
