/*
 * Abstract base for dataset outcomes. Each instance gets an ID from a static counter when it is
 * constructed. Subclasses supply subsetting, sample counts, constancy and metadata, and the type
 * tests at the end check which concrete subclass the object is.
 */
package gr.solnomex.lib.datavec.outcome;

import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;

/**
 * Base class for handling outputs of datasets
 */
public abstract class Outcome implements Serializable {

    private static final long serialVersionUID = -6248579407124117495L;
    /**
     * Static and shared by all subclasses, so IDs increase across all outcome types; being static,
     * it is not part of serialized state.
     */
    private static int IDCTR = 0;
    private final int id;

    protected Outcome() {
        // Post-increment, so the first outcome created gets ID 0, the next 1, and so on.
        this.id = IDCTR++;
    }

    public int getUniqueID() {
        return this.id;
    }

    public abstract Outcome getSubset(final int[] indices);

    public abstract Outcome getSubset(final int[] indices, int startinc, int endexc);

    public abstract Outcome getSubset(final int startinc, final int endexc);

    public abstract Outcome getComplementarySubset(final int[] indices);

    public abstract int getNumSamples();

    public abstract boolean isConstant();
    public abstract VariableMetaData[] getMetaDatas();

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    public boolean isContinuous() {
        return (this instanceof ContinuousOutcome);
    }

    public boolean isCategorical() {
        return this instanceof CategoricalOutcome;
    }

    public boolean isBinary() {
        // Binary means categorical with exactly two classes as counted by nClasses, so a two-class
        // outcome returns true from both isCategorical and isBinary.
        return (this instanceof final CategoricalOutcome co) && (co.nClasses() == 2);
    }

    public boolean isSurvival() {
        return this instanceof SurvivalOutcome;
    }
}
