/*
 * Enumerates five feature types, each carrying a display name and the Java class its values are
 * represented as.
 */
package gr.solnomex.jaddatamaker.dataarray;

/**
 * Identifies the type of a feature. Features are distinguished in five types:
 * <ul>
 * 	<li>continuous: Data that continuously varies with respect to time or value.</li>
 * 	<li>categorical: Data with limited and fixed number of possible values.</li>
 * 	<li>ordinal: Categorical data with underluing order and associated numeric value.</li>
 * 	<li>event: Data with limited and fixed number of possible values and pretains to an underlying event .</li>
 *  <li>timetoevent: Data that measures time until a pretained event occurs.</li>
 * </ul>
 *
 */
public enum FeatureType implements VariableType
{
    /**
     * toString gives the display name, e.g. CONTINUOUS prints as "Numerical" rather than its
     * constant name; TIME_TO_EVENT shares Double with CONTINUOUS.
     */
    CONTINUOUS("Numerical", Double.class),
    CATEGORICAL("Categorical", String.class),
    ORDINAL("Ordinal", String.class),
    EVENT("Event", String.class),
    TIME_TO_EVENT("TimeToEvent", Double.class);

    /**
     * Name of feature type
     */
    private final String name;
    
    private final Class<?>representationType;

    FeatureType(String name, Class<?> representationType)
    {
        this.name = name;
        this.representationType=representationType;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

	/**
	 * Double for the two numeric-valued types, String for the others.
	 */
	@Override
	public Class<?> representationType() {
		return representationType;
	}
}
