/*
 * Base for models driven by coefficient rows, stored with one row per class and one column per
 * variable; a single coefficient vector becomes a one-row matrix.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

/**
 * Class representing a linear model.
 * A linear model is based on a coefficient vector of doubles.
 *
 */
public abstract class LinearModel extends InterpretableModel {

    private static final long serialVersionUID = -1713249358967548995L;
    
    protected final double[][] coefs; //First dimension class, second var

    /**
     * Wraps the given array as row 0 without copying it, so later edits to that array change the
     * model.
     */
    public LinearModel(double[] coef, VariableTransformer transformer){
    	super(transformer);
        coefs = new double[1][];
        coefs[0] = coef;
    }

    public LinearModel(double[][] coef, VariableTransformer transformer){
        super(transformer);
        coefs = coef;
    }

    /**
     * Returns the coefficients of this Model.
     * @return the coefficients of this Model in the form of double[][] where first dimension
     *  denotes classes and second variables
     */
	@JsonIgnore
    public double[][] getCoefficients() {
        return coefs;
    }
}
