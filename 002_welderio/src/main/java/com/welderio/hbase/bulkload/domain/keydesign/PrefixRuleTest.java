/*
 * Tests that a PrefixRule with no next rule fills one slot per Prefix entry with the text after
 * "Prefix!", keeping list order.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class PrefixRuleTest {

	@Test
	public void testDoDesign1() {
		Rule rule = new PrefixRule(null);
		List<String> rules = new ArrayList<String> ();
		rules.add("Prefix!test123");
		String[] result = new String[rules.size()];
		result = rule.doDesign(rules, result);
		Assert.assertEquals(1,result.length);
		Assert.assertEquals("test123", result[0]);
	}
	@Test
	public void testDoDesign2() {
		Rule rule = new PrefixRule(null);
		List<String> rules = new ArrayList<String> ();
		rules.add("Prefix!test123");
		rules.add("Prefix!info");
		String[] result = new String[rules.size()];
		// The result length stays equal to the number of rules, and slots 0 and 1 hold test123 and
		// info.
		result = rule.doDesign(rules, result);
		Assert.assertEquals(2,result.length);
		Assert.assertEquals("test123", result[0]);
		Assert.assertEquals("info", result[1]);
	}
}
