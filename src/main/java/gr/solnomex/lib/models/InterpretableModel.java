/*
 * Marker base for models such as linear and tree models; it adds no state and only passes the
 * transformer up to Model.
 */
package gr.solnomex.lib.models;

import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

/**
 * This class represents a special class of Models that are simple to interpret.
 * For example such models are: Cox, Linear and Decision trees.
 *
 */
public abstract class InterpretableModel extends Model {

    private static final long serialVersionUID = -1713248358967548995L;

    public InterpretableModel(VariableTransformer transformer){
        super(transformer);
    }
}
