/*
 * Row-key rule that copies the text after the first "!" of each Prefix! entry into the matching
 * result slot, then runs the next rule.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;

public class PrefixRule extends Rule {

	private final static String EXPRESSION = "Prefix!.*";
	
	public PrefixRule(Rule rule) {
		super(rule);
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] result) {
		int index = 0;	
		for(String rule: rules)
		{
			if (find(rule))
			{
				result[index] = rule.substring(rule.indexOf("!")+1);
			}
			index++;
		}
		return nextDesign(rules,result);
	}

	protected static boolean find(String rule)
	{
		return rule.matches(EXPRESSION);
	}
}
