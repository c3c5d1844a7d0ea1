/*
 * Tests that a "Columns!" token is replaced by the values of the listed columns, joined with "_".
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TableColumnRuleTest {

	@Test
	public void testDoDesign() {
		TableColumnRule rule = new TableColumnRule(null);
		Map<String,String> columnValueMap = new LinkedHashMap<String,String>();
		List<String> rules = new ArrayList<String>();
		columnValueMap.put("cf1:info", "info1");
		columnValueMap.put("cf1:msg", "message1");
		columnValueMap.put("cf2:id", "1");
		columnValueMap.put("cf2:name", "Allen");
		rule.setColumnValueMap(columnValueMap);
		
		// "cf1:info,cf2:name" looks up "info1" and "Allen", giving "info1_Allen". The cf1:msg and
		// cf2:id entries are present but never named, so they do not appear in the result.
		rules.add("Columns!cf1:info,cf2:name");
		
		String[] result = new String[rules.size()];
		
		result = rule.doDesign(rules, result);
	
		Assert.assertEquals(1, result.length);
		Assert.assertEquals("info1_Allen", result[0]);
	}

}
