/*
 * Pass-through value map for continuous variables: numbers become their Double.toString text, and
 * text is parsed by NumericalUtils.asNumeric. The constructor is private, so the shared INSTANCE
 * is the one in use.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fenrevel.lib.array.utils.NumericalUtils;

public class DirectValueMap extends ValueMap {

    public static final DirectValueMap INSTANCE = new DirectValueMap();

    private static final long serialVersionUID = -1893053425425653333L;

    private DirectValueMap() {
    }

    @Override
    public String mapValue(double value) {
        return Double.toString(value);
    }

    @Override
    public double mapValue(String value) {
        return NumericalUtils.asNumeric(value);
    }

    @Override
    public int getNumValues() {
        // Continuous values have no fixed count, so Integer.MAX_VALUE is returned.
        return Integer.MAX_VALUE;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Instances are equal by type alone, which is why hashCode returns a constant.
        return o instanceof DirectValueMap;
    }

    @Override
    public int hashCode() {
        return 31;
    }

}
