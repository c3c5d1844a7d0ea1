/*
 * Fills the date and time slots of a row-key design. It compares each rule token with the four
 * time names and writes the current value into the matching position of temp. It then hands the
 * array to the next rule in the chain.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Rule filling in the system date, hour, minute or second.
 * 
 */
public class SysDateTimeRule extends Rule {
	
	private static final String SYS_DATE = "SystemDate";
	
	private static final String HOUR = "Hour";
	
	private static final String MINUTE = "Minute";
	
	private static final String SECOND = "Second";
	
	/**
	 * The date format is "yyyy-MM-dd", e.g. "2000-01-31".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public SysDateTimeRule(Rule rule) {
		super(rule);
	}	

	@Override
	protected String[] doDesign(List<String> rules, String[] temp) {
		int i = 0;
		// Hour, minute and second are all read from this one calendar, so they describe the same
		// instant.
		Calendar calendar = GregorianCalendar.getInstance();
		
		for (String rule : rules) {
			// String.matches needs the whole token to match, so "Hour" counts but "<Hour>" or
			// "Hours" does not.
			if (rule.matches(SYS_DATE)) {
					
				temp[i] = sdf.format(new Date());
				
			}else if (rule.matches(HOUR)) {
				
				temp[i] = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
				
			}else if (rule.matches(MINUTE)) {
				
				temp[i] = String.valueOf(calendar.get(Calendar.MINUTE));
				
			}else if (rule.matches(SECOND)) {
				
				temp[i] = String.valueOf(calendar.get(Calendar.SECOND));
				
			}

			// i moves for every token, matched or not. This keeps temp aligned with rules, and
			// temp must be at least rules.size() long.
			i++;
		}
		
		return nextDesign(rules, temp);
	}
	
	protected static boolean find(String rule) {
		if (rule.matches(SYS_DATE) ||
			rule.matches(HOUR) ||
			rule.matches(MINUTE) ||
			rule.matches(SECOND)) {
			
			return true;
		} 
			
		return false;
		
	}

}
