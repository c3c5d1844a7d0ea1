/*
 * Describes an aggregate request: a function name taken from the FUNC_ constants, and the
 * qualifiers it applies to, grouped as QualifierByDataTypeList entries. QueryCriterion stores one
 * of these but does not read it.
 */
package com.welderio.hbaseclient.core;

import java.util.ArrayList;
import java.util.List;

public class StatisticCriterion {
	public static final String FUNC_SUM = "SUM";
	public static final String FUNC_ROWCOUNT = "ROWCOUNT";
	public static final String FUNC_MIN = "MIN";
	public static final String FUNC_MAX = "MAX";
	public static final String FUNC_AVG = "AVG";
	public static final String FUNC_STD = "STD";
	
	private String functionType;
	private List<QualifierByDataTypeList> targetQualifiers;
	
	public StatisticCriterion() {
		
	}

	public String getFunctionType() {
		return functionType;
	}

	public void setFunctionType(String functionType) {
		this.functionType = functionType;
	}

	/**
	 * Creates the list on first access so callers can add to it without a null check. A list
	 * passed to the setter is kept as given.
	 */
	public List<QualifierByDataTypeList> getTargetQualifiers() {
		if (targetQualifiers == null) {
			targetQualifiers = new ArrayList<QualifierByDataTypeList>();
		}
		return targetQualifiers;
	}

	public void setTargetQualifiers(List<QualifierByDataTypeList> targetQualifiers) {
		this.targetQualifiers = targetQualifiers;
	}
}
