/*
 * Wraps one categorical variable as a dataset outcome, passing sample counts, constancy checks,
 * class counts and class-name lookups through to it. Each subset method asks the variable for its
 * own subset, casts the result back to a categorical variable and wraps it in a new outcome, which
 * gets a new unique ID from the base class. Equality first checks identity or a shared ID, and
 * only then compares the wrapped variables.
 */
package gr.solnomex.lib.datavec.outcome;

import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.List;
import java.util.Objects;

/**
 * Categorical outcome
 */
public class CategoricalOutcome extends Outcome {

    private static final long serialVersionUID = -4681594026054909171L;

    /**
     * The single variable that every method delegates to; it is set once in the constructor.
     */
    protected final CategoricalVariable outcome;

    public CategoricalOutcome(CategoricalVariable outcome) {
        this.outcome = outcome;
        
    }

    public CategoricalVariable getData()
	{
        return this.outcome;
    }

    @Override
    public CategoricalOutcome getSubset(int startinc, int endexc) {
        // The cast assumes the variable's subset is still categorical; if it is not, a
        // ClassCastException is thrown here.
        return new CategoricalOutcome((CategoricalVariable) this.outcome.getSubset(startinc, endexc));
    }

    @Override
    public CategoricalOutcome getSubset(int[] indices, int startinc, int endexc) {
        return new CategoricalOutcome((CategoricalVariable) this.outcome.getSubset(indices, startinc, endexc));
    }

    @Override
    public CategoricalOutcome getSubset(int[] indices) {
        return new CategoricalOutcome((CategoricalVariable) this.outcome.getSubset(indices));
    }

    @Override
    public CategoricalOutcome getComplementarySubset(int[] indices) {
        return new CategoricalOutcome((CategoricalVariable) this.outcome.getComplementarySubset(indices));
    }

    public int nClasses() {
        // Read from the variable's metadata rather than by scanning the sample values.
        return this.outcome.getMetaData().getNumValues();
    }

    public int nameToId(String class_name) {
        return this.outcome.nameToId(class_name);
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
        final CategoricalOutcome other = (CategoricalOutcome) obj;
        // IDs come from a counter, but a deserialized copy keeps its source's final ID field, so
        // this check can match two distinct objects.
        if (this.getUniqueID() == other.getUniqueID()) {
            return true;
        }
        return Objects.equals(this.outcome, other.outcome);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Built only from the wrapped variable, matching the last comparison in equals.
        hash = 97 * hash + Objects.hashCode(this.outcome);
        return hash;
    }

    @Override
    public String toString() {
        // List.of puts the variable in brackets after the class name, as in
        // CategoricalOutcome[...]; List.of rejects null, so a null variable makes this throw
        // NullPointerException.
        return this.getClass().getSimpleName() + List.of(this.outcome);
    }

    @Override
    public boolean isConstant() {
        return this.outcome.isConstant();
    }

    @Override
    public VariableMetaData[] getMetaDatas() {
        // A one-element array because this outcome is a single variable; SurvivalOutcome returns
        // two entries.
        return new VariableMetaData[]{this.outcome.getMetaData()};
    }
}
