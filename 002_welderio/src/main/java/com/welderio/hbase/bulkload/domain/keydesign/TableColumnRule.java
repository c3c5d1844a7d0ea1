package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The Class TableColumnRule.
 * <columns  column name=cf:a , column value=a, combined by columns>
 */
public class TableColumnRule extends Rule {

	/** The Constant EXPRESSION. */
	private static final String EXPRESSION = "Columns!.*";
	
	/**
	 * Must be set through setColumnValueMap before doDesign finds a Columns rule.
	 */
	private Map<String, String> columnValueMap = null;

	public TableColumnRule(Rule rule) {
		super(rule);
	}	

	@Override
	protected String[] doDesign(List<String> rules, String[] temp) {
		int i = 0;
		for (String rule : rules) {
			if (find(rule)) {
				
				// Everything after the first "!" is the comma-separated list of column names.
				String data = rule.substring(rule.indexOf("!") + 1);
				
				String[] value = data.split(",");
				
				String[] rowValues =new String[value.length];
				
				int j = 0;
				
				for (int k=0; k < value.length; k++) {
					
					// A name missing from the map yields null in this slot.
					rowValues[j] = columnValueMap.get(value[k]);
					
					j++;
				}
				
				// Values are joined with "_" in list order, e.g. "info1" and "Allen" give
				// "info1_Allen".
				temp[i] = StringUtils.join(rowValues,"_");
			}
			
			i++;
		}
		
		return nextDesign(rules, temp);
	}

	/**
	 * Sets the column value map.
	 *
	 * @param columnValueMap the column value map
	 */
	public void setColumnValueMap(Map<String, String> columnValueMap) {
		this.columnValueMap = columnValueMap;
	}

	/**
	 * Find.
	 *
	 * @param rule the rule
	 * @return true, if successful
	 */
	protected static boolean find(String rule) {
		// The whole rule must start with "Columns!"; any text may follow.
		return rule.matches(EXPRESSION);
	}
}
