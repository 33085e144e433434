/*
 * The kinds of variable that a dataset holds; each creates its Variable class over given values.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.MetaVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.VectorData;

/**
 * The switch in create covers all five constants, so it needs no default branch, and a new
 * constant without a case there fails to compile.
 */
public enum VariableType {
    BINARY, CATEGORICAL, CONTINUOUS, META, ORDINAL;

    /**
     * Each call builds a new Variable by passing the given data and metadata to the matching
     * constructor; nothing is cached.
     */
    public Variable create(VectorData data, VariableMetaData metadata) {
        return switch (this) {
            case BINARY -> new BinaryVariable(data, metadata);
            case CATEGORICAL -> new CategoricalVariable(data, metadata);
            case CONTINUOUS -> new ContinuousVariable(data, metadata);
            case META -> new MetaVariable(data, metadata);
            case ORDINAL -> new OrdinalVariable(data, metadata);
        };
    }
}
