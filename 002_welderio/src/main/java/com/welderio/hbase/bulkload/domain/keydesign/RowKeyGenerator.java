/*
 * Produces a row key for each data line, either the value of a designated row-key column or a key
 * built from a design rule string. The string is cut into entries, a chain of Rule objects fills
 * one slot per entry, and the slots are joined with underscores. The chain is built once and
 * reused, so rule state carries over between rows.
 */
package com.welderio.hbase.bulkload.domain.keydesign;

import com.welderio.hbase.bulkload.domain.BulkColumns;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RowKeyGenerator {

	private final static String SEPARATOR = ">_<"; 
	protected String designRule;
	protected int rowKeyIndex = -1;
	protected List<String> rules;
	protected Rule rule;
	private boolean hasAutoNumRule = false;
	private Rule columnRule = null;

	public RowKeyGenerator(BulkColumns columns, String designRule) throws Exception {
		if (!columns.hasAnyRowKey())
		{
			// Wrapping the rule in non-empty ends makes split yield a first and last piece that
			// subList drops; for example, >_<Prefix!a>_<AutoNum!1!0001>_< becomes [Prefix!a,
			// AutoNum!1!0001].
			this.designRule = "<>_"+designRule+"_<>";
			rules = Arrays.asList(this.designRule.split(SEPARATOR));
			rules = rules.subList(1, rules.size()-1);     

			setRules();
		}
		else
		{
			rowKeyIndex = columns.getRowKeyColumnIndex();
		}
	}
	
	private void setRules() throws Exception
	{
		boolean prefixRule = false, autoNumRule = false, sysDateTimeRule = false, columnRule = false;

		for (String rule : rules)
		{
			if (!prefixRule && PrefixRule.find(rule))
			{
				prefixRule = true;
			}			
			if (!columnRule && TableColumnRule.find(rule))
			{
				columnRule = true;
			}
			if (!autoNumRule && AutoNumberRule.find(rule))
			{
				autoNumRule = true;
			}				
			if (!sysDateTimeRule && SysDateTimeRule.find(rule))
			{
				sysDateTimeRule = true;
			}	
		}
		
		// The chain order is fixed as prefix, auto number, date-time, then table column, whatever
		// order the entries appear in; absent kinds are skipped by linking to the next one
		// present.
		Rule columnRuleObj = columnRule ? new TableColumnRule(null) : null;
		Rule sysDateTimeRuleObj = sysDateTimeRule ? new SysDateTimeRule(columnRuleObj) : columnRuleObj;
		Rule autoNumRuleObj = autoNumRule ? new AutoNumberRule(sysDateTimeRuleObj) : sysDateTimeRuleObj;
		this.rule = prefixRule ? new PrefixRule(autoNumRuleObj) : autoNumRuleObj;
		this.columnRule = columnRuleObj;
		this.hasAutoNumRule = autoNumRule;
		if (this.rule == null)
		{
			throw new Exception("No Rule has been setted.");
		}
	}
	

	protected String generateRowKey(Map<String, String> columnValue) {
		// Slots that no rule fills stay null, which StringUtils.join writes as empty.
		String[] results = new String[rules.size()];
		if (columnRule != null)
		{
			((TableColumnRule) columnRule).setColumnValueMap(columnValue);
		}
		
		results = rule.doDesign(rules,results);
		return StringUtils.join(results, "_");
	}
	
	
	public String getRowKey(String[] data, BulkColumns columns) throws BulkColumns.BadLineException
	{
		if (rowKeyIndex != -1)
		{
			return data[rowKeyIndex];
		}
		else
		{
			return generateRowKey(columns.getColumnValueMapping(data));
		}
	}

	/**
	 * @return the rowKeyIndex
	 */
	public int getRowKeyIndex() {
		return rowKeyIndex;
	}

	public boolean isHasAutoNumRule() {
		return hasAutoNumRule;
	}
}
