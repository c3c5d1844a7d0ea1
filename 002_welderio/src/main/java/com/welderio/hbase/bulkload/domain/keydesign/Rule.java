package com.welderio.hbase.bulkload.domain.keydesign;

import java.util.List;

/**
 * Abstract design rule.
 */
public abstract class Rule {
	
	/**
	 * Next rule in the chain; null ends the chain.
	 */
	protected Rule rule;
	
	public Rule(Rule rule){
		this.rule = rule;
	}
	
	/**
	 * Do design.
	 *
	 * @param rules
	 *            the designed rules.
	 * @param temp
	 *            the values designed so far, one per rule.
	 * @return the column value above rule.
	 */
	protected abstract String[] doDesign(List<String> rules, String[] temp);
	
	/**
	 * Passes the same array along so each rule fills only its own slots.
	 */
	protected String[] nextDesign(List<String> rules, String[] temp) {
		if (rule != null) {
			return rule.doDesign(rules,temp);
		} else {
			return temp;
		}		
	}
}
