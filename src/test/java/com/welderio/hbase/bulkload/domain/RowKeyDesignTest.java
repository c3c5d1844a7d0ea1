/*
 * Checks row key building and column handling without any cluster. A key column overrides any
 * rule, rule parts are joined with the literal text between them, and the AutoNum counter keeps
 * its state from row to row. An unknown rule is refused at construction, and a line whose field
 * count does not fit the columns raises BadLineException.
 */
package com.welderio.hbase.bulkload.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welderio.hbase.bulkload.domain.keydesign.RowKeyGenerator;

import java.util.Arrays;

import org.junit.Test;

public class RowKeyDesignTest {

	/**
	 * ROW_KEY at index 1 is the key column; NO_KEY has none, so its keys come only from rules.
	 */
	private static final BulkColumns WITH_KEY = new BulkColumns(Arrays.asList(new BulkColumn("cf1:info", false),
			new BulkColumn("ROW_KEY", true), new BulkColumn("cf1:msg", false)));
	private static final BulkColumns NO_KEY = new BulkColumns(Arrays.asList(new BulkColumn("cf1:info", false),
			new BulkColumn("cf1:msg", false), new BulkColumn("cf2:name", false)));

	@Test
	public void keyColumnWinsOverRules() throws Exception {
		RowKeyGenerator generator = new RowKeyGenerator(WITH_KEY, "<Prefix!ignored>");
		assertEquals(1, generator.getRowKeyIndex());
		assertEquals("r7", generator.getRowKey(new String[] {"a", "r7", "b"}, WITH_KEY));
	}

	@Test
	public void rulesJoinPrefixCounterColumnsAndDate() throws Exception {
		// AutoNum!5!0010 starts at 0010 with step 5, so the rows get 0015 and then 0020; Columns
		// puts cf2:name before cf1:info, in the order the rule lists them rather than the file's
		// order.
		RowKeyGenerator generator = new RowKeyGenerator(NO_KEY,
				"<Prefix!p>_<AutoNum!5!0010>_<Columns!cf2:name,cf1:info>_<SystemDate>");
		String first = generator.getRowKey(new String[] {"i1", "m1", "n1"}, NO_KEY);
		assertTrue(first, first.matches("p_0015_n1_i1_\\d{4}-\\d{2}-\\d{2}"));
		String second = generator.getRowKey(new String[] {"i2", "m2", "n2"}, NO_KEY);
		// the counter goes on from row to row
		assertTrue(second, second.matches("p_0020_n2_i2_\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(generator.isHasAutoNumRule());
	}

	@Test
	public void unknownRuleAndBadLinesAreRefused() throws Exception {
		try {
			new RowKeyGenerator(NO_KEY, "<Nothing!x>");
			fail("a rule no kind matches is refused");
		} catch (Exception expected) {
			assertEquals("No Rule has been setted.", expected.getMessage());
		}
		// <Hour> on its own is an accepted rule; the two-field line fails against the three
		// columns.
		RowKeyGenerator generator = new RowKeyGenerator(NO_KEY, "<Hour>");
		try {
			generator.getRowKey(new String[] {"only", "two"}, NO_KEY);
			fail("a line with too few fields is a bad line");
		} catch (BulkColumns.BadLineException expected) {
		}
	}

	@Test
	public void bulkColumnsCheckLinesAndIndexes() throws Exception {
		assertEquals(-1, NO_KEY.getRowKeyColumnIndex());
		assertEquals("ROW_KEY", WITH_KEY.getRowKeyColumn().getName());
		// keySet follows the column order.
		assertEquals(Arrays.asList("cf1:info", "ROW_KEY", "cf1:msg"),
				Arrays.asList(WITH_KEY.getColumnValueMapping(new String[] {"1", "2", "3"}).keySet().toArray()));
		try {
			WITH_KEY.getColumnValueMapping(new String[] {"1", "2", "3", "4"});
			fail("extra fields make a bad line");
		} catch (BulkColumns.BadLineException expected) {
		}
		try {
			// The valid indexes are 0 to 2.
			WITH_KEY.getColumnByIndex(3);
			fail("an index past the columns makes a bad line");
		} catch (BulkColumns.BadLineException expected) {
		}
		BulkColumn plain = new BulkColumn("info", false);
		// A name with a colon has a family; "info" on its own has none.
		assertTrue(!plain.isExistFamily() && new BulkColumn("cf:q", false).isExistFamily());
	}
}
