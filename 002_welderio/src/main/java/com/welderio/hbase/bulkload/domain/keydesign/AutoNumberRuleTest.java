/*
 * Tests that one AutoNumberRule instance steps its counters on repeated doDesign calls, first with
 * one counter and then with two.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AutoNumberRuleTest {

	@Test
	public void testDoDesign1() {
		Rule rule = new AutoNumberRule(null);
		List<String> rules = new ArrayList<String>();
		String[] result = new String[1];
		rules.add("AutoNum!2!00000");
		// Start 00000 plus step 2 gives 00002; each later call on the same rule adds 2 to the last
		// value.
		result = rule.doDesign(rules, result);
		Assert.assertEquals("00002", result[0]);
		result = new String[1];
		result = rule.doDesign(rules, result);
		Assert.assertEquals("00004", result[0]);
		result = new String[1];
		result = rule.doDesign(rules, result);
		Assert.assertEquals("00006", result[0]);	
	}
	
	@Test
	public void testDoDesign2() {
		Rule rule = new AutoNumberRule(null);
		List<String> rules = new ArrayList<String>();
		rules.add("AutoNum!3!000010");
		rules.add("AutoNum!1!000005");
		String[] result = new String[rules.size()];
		// Counters are tracked per position: 000010+3 is 000013 and 000005+1 is 000006, then each
		// rises by its own step.
		result = rule.doDesign(rules, result);		
		Assert.assertEquals("000013", result[0]);	
		Assert.assertEquals("000006", result[1]);	
		
		result = new String[rules.size()];
		result = rule.doDesign(rules, result);		
		Assert.assertEquals("000016", result[0]);	
		Assert.assertEquals("000007", result[1]);	
		
		result = new String[rules.size()];
		result = rule.doDesign(rules, result);		
		Assert.assertEquals("000019", result[0]);	
		Assert.assertEquals("000008", result[1]);	
	}
}
