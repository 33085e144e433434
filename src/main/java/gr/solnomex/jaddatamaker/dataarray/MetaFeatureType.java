/*
 * Types of metafeatures: columns that are kept beside the data but not analysed as features.
 */
package gr.solnomex.jaddatamaker.dataarray;

public enum MetaFeatureType implements VariableType {
    IDENTIFIER, IMAGE;

    @Override
    public Class<?> representationType() {
        return String.class;
    }
}
