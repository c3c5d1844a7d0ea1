package com.welderio.index.solr.index;

/**
 * The Class OverrideAllValueStrategy.
 */
public class OverrideAllValueStrategy extends AbstractValueBuildStrategy {

    /** The Constant policy. */
    public static final String policy = "OVERRIDE";

    /**
     * Instantiates a new override all value strategy.
     */
    public OverrideAllValueStrategy() {
        super(policy);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.welderio.index.solr.index.AbstractValueBuildStrategy#build(java.lang
     * .String)
     */
    @Override
    public Object build(String value) {
        // The raw string is returned unchanged, so the field value fully replaces the stored one.
        return value;
    }
}
