/*
 * Base for two-way conversion between a variable's stored double values and their text labels.
 * Subclasses supply the single-value conversions and getNumValues, and the array versions apply
 * them element by element, keeping positions. JSON records the concrete subtype under the property
 * type.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import gr.solnomex.lib.datavec.util.BiMap;

import java.io.Serializable;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(CategoricalValueMap.class),
        @JsonSubTypes.Type(DirectValueMap.class)
})
public abstract class ValueMap implements Serializable {

    private static final long serialVersionUID = -8550117946356584930L;

    public abstract String mapValue(double value);

    public abstract double mapValue(String value);

    public String[] mapValues(double[] values) {
        var mappedvalues = new String[values.length];
        for (var i = 0; i < values.length; i++) {
            mappedvalues[i] = mapValue(values[i]);
        }
        return mappedvalues;
    }

    public double[] mapValues(String[] values) {
        var mappedvalues = new double[values.length];
        for (var i = 0; i < values.length; i++) {
            mappedvalues[i] = mapValue(values[i]);
        }
        return mappedvalues;
    }

    @JsonIgnore
    public abstract int getNumValues();

    // Shared maps for binary labels written as 0.0/1.0 or as 0/1, each coding a label to the
    // matching double.
    public static final CategoricalValueMap BINARY_DOUBLE = new CategoricalValueMap(BiMap.fromMap(Map.of(0.0, "0.0", 1.0, "1.0")));
    public static final CategoricalValueMap BINARY_INT = new CategoricalValueMap(BiMap.fromMap(Map.of(0.0, "0", 1.0, "1")));
}
