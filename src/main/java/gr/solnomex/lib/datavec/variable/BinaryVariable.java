/*
 * Categorical variable for two-valued data. It acts as its own dummy encoding and refuses
 * conversion to ordinal.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.vector.VectorData;

/**
 * Binary variables are subclasses {@link CategoricalVariable} that hold only
 * boolean values.
 */
public class BinaryVariable extends CategoricalVariable {

    private static final long serialVersionUID = 3577586369210699924L;

    public BinaryVariable(VectorData data, VariableMetaData metadata) {
        super(data, metadata);
    }
    @Override
    public Variable create(VectorData data, VariableMetaData metadata) {
        return new BinaryVariable(data, metadata);
    }

    @Override
    public BinaryVariable[] asDummyVars() {
        // A binary variable needs no reference category, so its single dummy variable is itself.
        // The array is built on the first call and cached in the inherited field.
        if (dummyvars == null) {
            dummyvars = new BinaryVariable[]{this};
        }
        return dummyvars;
    }

    @Override
    public ContinuousVariable asContinuousVariable() {
        // Keeps the same data and name but swaps the value map for DirectValueMap.INSTANCE.
        return new ContinuousVariable(data, new VariableMetaData(metadata.getName(),DirectValueMap.INSTANCE));
    }

    @Override
    public CategoricalVariable asCategoricalVariable() {
        return this;
    }

    @Override
    public OrdinalVariable asOrdinalVariable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BinaryVariable asBinaryVariable() {
        return this;
    }

}
