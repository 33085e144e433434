/*
 * Type of a feature of an annotated data array: a regular FeatureType or a MetaFeatureType.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fasterxml.jackson.annotation.JsonCreator;

public interface VariableType {

    /**
     * Java class that the values of a feature of this type are represented as.
     */
    Class<?> representationType();

    /**
     * The FeatureType or MetaFeatureType whose constant is named name.
     */
    @JsonCreator
    static VariableType variableTypeFor(String name) {
        for (FeatureType type : FeatureType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return MetaFeatureType.valueOf(name);
    }
}
