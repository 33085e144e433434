package gr.solnomex.jaddatamaker.dataarray;

/**
 * Feature Categories
 *
 */
public enum FeatureCategory
{
    /**
     * Identifies a common feature
     */
    FEATURE,
    /**
     * Identifies a metafeature
     */
    METAFEATURE
}
