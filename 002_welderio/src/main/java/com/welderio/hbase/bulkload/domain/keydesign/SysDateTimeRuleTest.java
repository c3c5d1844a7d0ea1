/*
 * Checks each of the four time tokens on its own. Every test builds the rule with a null next
 * rule, so doDesign returns the array it filled without passing it on. The result array is sized
 * to the one-token list, and the test compares slot 0 with a value it computes right after the
 * call, for example String.valueOf(HOUR_OF_DAY) for "Hour".
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SysDateTimeRuleTest {
	
	@Test
	public void testDoDesign1() {
		Rule rule = new SysDateTimeRule(null);
		List<String> rules = new ArrayList<String>();
		rules.add("SystemDate");
		
		// Sized to the token list because doDesign writes by token index.
		String result[] = new String[rules.size()];
		
		result = rule.doDesign(rules, result);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		Assert.assertEquals(sdf.format(new Date()),result[0]);
		
	}
	
	@Test
	public void testDoDesign2() {
		Rule rule = new SysDateTimeRule(null);
		List<String> rules = new ArrayList<String>();
		rules.add("Hour");
		
		String result[] = new String[rules.size()];
		
		result = rule.doDesign(rules, result);
		
		Calendar calendar = GregorianCalendar.getInstance();
		
		Assert.assertEquals(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)),result[0]);
		
	}
	
	@Test
	public void testDoDesign3() {
		Rule rule = new SysDateTimeRule(null);
		List<String> rules = new ArrayList<String>();
		rules.add("Minute");
		
		String result[] = new String[rules.size()];
		
		result = rule.doDesign(rules, result);
		
		Calendar calendar = GregorianCalendar.getInstance();
		
		Assert.assertEquals(String.valueOf(calendar.get(Calendar.MINUTE)),result[0]);
		
	}
	
	@Test
	public void testDoDesign4() {
		Rule rule = new SysDateTimeRule(null);
		List<String> rules = new ArrayList<String>();
		rules.add("Second");
		
		String result[] = new String[rules.size()];
		
		result = rule.doDesign(rules, result);
		
		Calendar calendar = GregorianCalendar.getInstance();
		
		Assert.assertEquals(String.valueOf(calendar.get(Calendar.SECOND)),result[0]);
		
	}		

}
