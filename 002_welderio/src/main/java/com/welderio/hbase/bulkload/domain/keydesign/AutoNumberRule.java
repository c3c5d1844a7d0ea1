/*
 * Row-key rule that fills each "AutoNum!step!start" slot with a zero-padded counter and then
 * passes the result to the next rule. The counters are kept in the instance, so each doDesign call
 * on the same object advances them.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutoNumberRule extends Rule{
	private final static String EXPRESSION = "AutoNum!.*";
	private Map<Integer,String> incrementals=null;
	
	public AutoNumberRule(Rule rule) {
		super(rule);
		incrementals = new LinkedHashMap<Integer,String>();
	}

	@Override
	protected String[] doDesign(List<String> rules, String[] result) {
		
		int index = 0;
		int match = 0;
		for(String rule: rules)
		{
			if (find(rule))
			{
				match++;
				String data =  rule.substring(rule.indexOf("!")+1);
				String[] incrementalAndBaseValue = data.split("!");
				// The first call stores step_start for this position, and later calls reread the
				// last value written. For example, AutoNum!2!00000 stores 2_00000 and yields
				// 00002, then 2_00002 yields 00004.
				if (match > incrementals.size())
				{
					incrementals.put(index, incrementalAndBaseValue[0]+"_"+incrementalAndBaseValue[1]);
				}
				else
				{
					incrementalAndBaseValue = incrementals.get(index).split("_");
				}
				int base = Integer.valueOf(incrementalAndBaseValue[1]);
				
				String format = "";
				// The pad width is the digit count of the stored value, so 00005 keeps five
				// digits.
				for (int i=0;i<incrementalAndBaseValue[1].length();i++)
				{
					format += "0";
				}
				String formatResult = new DecimalFormat(format).format(base + Integer.valueOf(incrementalAndBaseValue[0]));
				result[index] = formatResult;
				incrementals.put(index, incrementalAndBaseValue[0]+"_"+formatResult);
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
