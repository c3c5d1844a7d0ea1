package com.welderio.index.solr.index;

/**
 * The Class AbstractValueBuildStrategy.
 */
public abstract class AbstractValueBuildStrategy {

    /** The policy. */
    private String policy;

    /**
     * Instantiates a new abstract value build strategy.
     *
     * @param policy
     *            the policy
     */
    public AbstractValueBuildStrategy(String policy) {
        // The policy string is fixed by each subclass and is only read back through getPolicy;
        // build never consults it.
        this.policy = policy;
    }

    /**
     * Builds the index value for the given raw value.
     *
     * @param value
     *            the value
     * @return the object
     */
    public abstract Object build(String value);

    /**
     * Gets the policy.
     *
     * @return the policy
     */
    public String getPolicy() {
        return policy;
    }
}
