/*
 * Tests for RowKeyGenerator, run against two column layouts built fresh before each test: one that
 * holds a row-key column and one that does not. Each test builds a generator from a layout plus an
 * optional rule string and checks either its parsed state (rowKeyIndex, rules) or the key that
 * getRowKey returns for a fixed data row. Rule tokens are joined with "_", and every expected key
 * keeps that separator between the rule outputs.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import com.welderio.hbase.bulkload.domain.BulkColumn;
import com.welderio.hbase.bulkload.domain.BulkColumns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RowKeyGeneratorTest {
	
	private RowKeyGenerator generator;
	/**
	 * Static but reassigned in setUp, so every test starts from the same two layouts.
	 */
	private static BulkColumns columns;
	private static BulkColumns columnsNotWithKey;
	
	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}
	
	@Before 
	public void setUp() throws Exception {
		List<BulkColumn> columnList1 = new ArrayList<BulkColumn>();
		List<BulkColumn> columnList2 = new ArrayList<BulkColumn>();
		
		BulkColumn bkc = new BulkColumn("cf1:info", false);
		columnList1.add(bkc);
		columnList2.add(bkc);
		
		// The only column built with true, and it sits at position 1 of columnList1; columnList2
		// never receives it.
		bkc = new BulkColumn("HBAES_ROW_KEY", true);
		columnList1.add(bkc);		
		
		bkc = new BulkColumn("cf1:msg", false);
		columnList1.add(bkc);
		columnList2.add(bkc);

		bkc = new BulkColumn("cf2:name", false);
		columnList2.add(bkc);								
		
		columns = new BulkColumns(columnList1);
		columnsNotWithKey = new BulkColumns(columnList2);		
	}
	
	@Test
	public void testKeyDesigWithColumnRowKey() throws Exception {
		generator = new RowKeyGenerator(columns, null);
		Assert.assertNotNull(generator);
		// The row-key column was the second one added in setUp, hence index 1.
		Assert.assertEquals(1, generator.rowKeyIndex);
	}
	
	@Test
	public void testGetRowKeyWithColumnRowKey() throws Exception {
		generator = new RowKeyGenerator(columns, null);
		String[] rowData = new String[]{"infomation","2","test"};
		String rowKey = generator.getRowKey(rowData, columns);
		// With a row-key column and a null rule, the expected key is the row value at that
		// column's position: "2".
		Assert.assertEquals("2",rowKey);
		
	}
	
	@Test
	public void testKeyDesignWithRule() throws Exception {
		String rule1 = "<Prefix!test>";
		String rule2 = "<SystemDate>";
		String rule3 = "<Prefix!finish>";
		
		generator = new RowKeyGenerator(columnsNotWithKey,
				rule1 + "_" + rule2 + "_" + rule3);
		
		Assert.assertNotNull(generator);
		Assert.assertNotNull(generator.rules);
		// Three angle-bracket tokens joined by "_" are expected to give three rules.
		Assert.assertEquals(3, generator.rules.size());
		
		
	}
	
	@Test
	public void testGetRowKeyWithRule1() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String rule1 = "<Prefix!test>";
		String rule2 = "<SystemDate>";
		String rule3 = "<AutoNum!3!000010>";
		
		String[] rowData = new String[]{"infomation","2","test"};
		
		generator = new RowKeyGenerator(columnsNotWithKey,
				rule1 + "_" + rule2 + "_" + rule3);
		
		Assert.assertEquals(3, generator.rules.size());		
		
		String rowKey = generator.getRowKey(rowData, columnsNotWithKey);
		
		// The expected third part "000013" is "000010" plus 3, with the leading zeros kept to the
		// pattern's width.
		Assert.assertEquals("test" + "_" + sdf.format(new Date()) + "_" + "000013"  , rowKey);	
	}
	
	@Test
	public void testGetRowKeyWithRule2() throws Exception {
		
		Calendar calendar = GregorianCalendar.getInstance();
		
		String rule1 = "<AutoNum!2!0000>";
		String rule2 = "<Hour>";
		String rule3 = "<AutoNum!3!000010>";
		
		String[] rowData = new String[]{"infomation","2","test"};
		
		generator = new RowKeyGenerator(columnsNotWithKey,
				rule1 + "_" + rule2 + "_" + rule3);
		
		Assert.assertEquals(3, generator.rules.size());		
		
		String rowKey = generator.getRowKey(rowData, columnsNotWithKey);
		
		Assert.assertEquals("0002" + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + "000013"  , rowKey);	

		// A second call on the same generator is expected to advance both counters, from 0002 to
		// 0004 and from 000013 to 000016. The counter state lives in the generator instance across
		// calls.
		rowKey = generator.getRowKey(rowData, columnsNotWithKey);
		
		Assert.assertEquals("0004" + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + "000016"  , rowKey);
		
	}	
	
	
	@Test
	public void testGetRowKeyWithRule3() throws Exception {
		
		Calendar calendar = GregorianCalendar.getInstance();
		
		String rule1 = "<Columns!cf1:info,cf2:name>";
		String rule2 = "<Hour>";
		String rule3 = "<AutoNum!-1!99999>";		
		
		
		// Layout order is cf1:info, cf1:msg, cf2:name, so the named columns map to "infomation"
		// and "test" and the middle "1213" is skipped.
		String[] rowData = new String[]{"infomation","1213","test"};
		
		generator = new RowKeyGenerator(columnsNotWithKey,
				rule1 + "_" + rule2 + "_" + rule3);
		
		Assert.assertEquals(3, generator.rules.size());		
		
		String rowKey = generator.getRowKey(rowData, columnsNotWithKey);
		
		// "99999" with step -1 is expected to give 99998.
		Assert.assertEquals("infomation" + "_" + "test" + "_" + calendar.get(Calendar.HOUR_OF_DAY) + "_" + "99998"  , rowKey);	
		
	}		
	
}
