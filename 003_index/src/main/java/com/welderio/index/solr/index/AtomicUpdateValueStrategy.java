package com.welderio.index.solr.index;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class AtomicUpdateValueStrategy.
 */
public class AtomicUpdateValueStrategy extends AbstractValueBuildStrategy {

    /** The Constant policy. */
    public static final String policy = "ATOMIC";

    /**
     * Instantiates a new atomic update value strategy.
     */
    public AtomicUpdateValueStrategy() {
        // The policy name matches the value DiskMapper and HBaseMapper pick by, so any string
        // other than OVERRIDE selects this class.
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
        // A map with a single "set" key is the SolrJ atomic-update form, so only the given field
        // is replaced and the rest of the stored document is kept.
        Map<String, Object> oper = new HashMap<String, Object>();
        oper.put("set", value);
        return oper;
    }
}
