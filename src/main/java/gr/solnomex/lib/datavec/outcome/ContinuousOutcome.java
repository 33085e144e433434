/*
 * Wraps one continuous variable as a dataset outcome and passes sample counts, constancy and
 * metadata through to it. Each subset method takes the matching subset of the variable, casts it
 * back to a continuous variable and wraps it in a new outcome with a new unique ID. Equality
 * checks identity, then a shared ID, then the wrapped variables.
 */
package gr.solnomex.lib.datavec.outcome;

import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.Arrays;
import java.util.Objects;

/**
 * Continuous outcome
 */
public class ContinuousOutcome extends Outcome {

    private static final long serialVersionUID = 1120990785273787408L;
    /**
     * The only state besides the inherited ID; every method reads this variable.
     */
    private final ContinuousVariable outcome;

    public ContinuousOutcome(ContinuousVariable outcome) {
        this.outcome = outcome;

    }

    public ContinuousVariable getData()
	{
        return this.outcome;
    }

    @Override
    public ContinuousOutcome getSubset(int startinc, int endexc) {
        // The cast assumes the variable's subset is still continuous; otherwise a
        // ClassCastException is thrown.
        return new ContinuousOutcome((ContinuousVariable) this.outcome.getSubset(startinc, endexc));
    }

    @Override
    public ContinuousOutcome getSubset(int[] indices, int startinc, int endexc) {
        return new ContinuousOutcome((ContinuousVariable) this.outcome.getSubset(indices, startinc, endexc));
    }

    @Override
    public ContinuousOutcome getSubset(int[] indices) {
        return new ContinuousOutcome((ContinuousVariable) this.outcome.getSubset(indices));
    }

    @Override
    public ContinuousOutcome getComplementarySubset(int[] indices) {
        return new ContinuousOutcome((ContinuousVariable) this.outcome.getComplementarySubset(indices));
    }

    @Override
    public int getNumSamples() {
        return this.outcome.getNumSamples();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final ContinuousOutcome other = (ContinuousOutcome) obj;
        // A deserialized copy keeps the same ID as its source, so it matches here without the
        // variables being compared.
        if (this.getUniqueID() == other.getUniqueID()) {
            return true;
        }
        return Objects.equals(this.outcome, other.outcome);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only the wrapped variable, in line with the final comparison in equals.
        hash = 97 * hash + Objects.hashCode(this.outcome);
        return hash;
    }

    @Override
    public String toString() {
        // Arrays.asList, unlike List.of in CategoricalOutcome, accepts a null element, so a null
        // variable prints as [null] instead of throwing.
        return this.getClass().getSimpleName() + Arrays.asList(this.outcome);
    }

    @Override
    public boolean isConstant() {
        return this.outcome.isConstant();
    }

    @Override
    public VariableMetaData[] getMetaDatas() {
        // One metadata entry, for the single wrapped variable.
        return new VariableMetaData[]{this.outcome.getMetaData()};
    }
}
