/*
 * Lists how a feature's type was set: deduced, manually overridden, or set by automatic rules;
 * each constant holds a name equal to its identifier.
 */
package gr.solnomex.jaddatamaker.dataarray;

/**
 * Contains metadate information regarding how the original FeatureType was set.
 *
 */
public enum FeatureTypeOrigin
{
    /**
     * Type is deduced by application
     */
    DEDUCED("DEDUCED"),
    /**
     * User manually overrides type.
     */
    MANUAL("MANUAL"),
    /**
     * Determined by automatic rules by the application.
     */
    AUTO("AUTO");

    /**
     * Name of origin type
     */
    private final String name;

    FeatureTypeOrigin(String name)
    {
        this.name = name;
    }
}
