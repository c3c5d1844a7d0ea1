/*
 * Manual JUnit checks, all ignored, that scan a live HBase table "table38" at the ZooKeeper host
 * and port from ServerInfo and print every matching cell. testQuery goes through Connection,
 * HareTable and QueryCriterion with two qualifier conditions. testQuery2 builds a two-condition
 * MUST_PASS_ALL filter by hand on an HTable. The aggregation tests have empty bodies. Nothing is
 * asserted; output is only printed.
 */
package com.welderio.hbaseclient.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Ignore;
import org.junit.Test;

public class QueryCriterionTest {

	@Ignore
	@Test
	public void testQuery() throws IOException {
		System.out.println("testQuery");

		String host = ServerInfo.getHBaseZookeeperHost();
		String port = ServerInfo.getHBaseZookeeperPort();

		String cf = "cf";
		Connection connection = new Connection(host, port);
		connection.create();

		HareTable hareTable = new HareTable(connection, "table38");

		QueryCriterion queryCriterion = new QueryCriterion();
		queryCriterion.setHareTable(hareTable);

		// qualifier criterion
		List<QualifierQueryBean> qualifierQueryBeans = new ArrayList<QualifierQueryBean>();

		QualifierQueryBean bean = new QualifierQueryBean();
		bean.setColumnFamily(cf);
		// The first bean's logic operator is not read by QualifierCriterion, so AND or OR here
		// makes no difference.
		bean.setLogicOperator(QualifierQueryBean.OPERATOR_AND);
		bean.setQualifier("column2");
		bean.setRelationalOperator(QualifierQueryBean.OPERATOR_EQUAL);
		bean.setValue("value3");
		qualifierQueryBeans.add(bean);

		bean = new QualifierQueryBean();
		bean.setColumnFamily(cf);
		// AND keeps this condition in the first group, so the scan matches rows where column2 and
		// column3 both equal "value3" and drops rows missing either column.
		bean.setLogicOperator(QualifierQueryBean.OPERATOR_AND);
		bean.setQualifier("column3");
		bean.setRelationalOperator(QualifierQueryBean.OPERATOR_EQUAL);
		bean.setValue("value3");
		qualifierQueryBeans.add(bean);

		QualifierCriterion qualifierCriterion = new QualifierCriterion();
		qualifierCriterion.setQualifierQueryBeans(qualifierQueryBeans);

		// No row key range or column families are set, so the scan covers the whole table and
		// returns all families.
		queryCriterion.setQualifierCrierion(qualifierCriterion);
		
		QueryResult result = queryCriterion.query();
		
		ResultScanner rs = result.getResultScanner();
		for (Result r : rs) {
			// new String(byte[]) decodes with the platform default charset, so non-ASCII values
			// may print differently across machines.
			System.out.println("rowkey:" + new String(r.getRow()));
			for (KeyValue keyValue : r.raw()) {
				System.out.println("Column：" + new String(keyValue.getFamily())
						+ ":" + new String(keyValue.getQualifier()) + ", value:"
						+ new String(keyValue.getValue()));
			}
		}
	}

	@Ignore
	@Test
	public void testQuery2() throws IOException {
		System.out.println("testQuery2");

		Configuration config = HBaseConfiguration.create();
		config.set("hbase.zookeeper.quorum", ServerInfo.getHBaseZookeeperHost());
		config.set("hbase.zookeeper.property.clientPort", ServerInfo.getHBaseZookeeperPort());

		HTable htable = new HTable(config, "table38");
		Scan scan = new Scan();

		List<Filter> andFilters = new ArrayList<Filter>();
		// These filters do not call setFilterIfMissing, so under HBase's default a row lacking the
		// column is not excluded. QualifierCriterion's filters do exclude such rows.
		andFilters.add(new SingleColumnValueFilter(Bytes.toBytes("cf"), Bytes
				.toBytes("column2"), CompareFilter.CompareOp.EQUAL, Bytes.toBytes("value3")));
		andFilters.add(new SingleColumnValueFilter(Bytes.toBytes("cf"), Bytes
				.toBytes("column13"), CompareFilter.CompareOp.EQUAL, Bytes.toBytes("value3")));
		
		// MUST_PASS_ALL requires both column conditions to pass for a row to be returned.
		scan.setFilter(new FilterList(FilterList.Operator.MUST_PASS_ALL, andFilters));

		ResultScanner resultScanner = htable.getScanner(scan);
		for (Result r : resultScanner) {
			System.out.println("rowkey:" + new String(r.getRow()));
			for (KeyValue keyValue : r.raw()) {
				System.out.println("Column：" + new String(keyValue.getFamily())
						+ ":" + new String(keyValue.getQualifier()) + ", value:"
						+ new String(keyValue.getValue()));
			}
		}
	}
	
	@Ignore
	@Test
	public void testAggregation() throws IOException, Exception, Throwable {

	}

	@Ignore
	@Test
	public void testAggregation2() throws IOException, Exception, Throwable {

	}
}
