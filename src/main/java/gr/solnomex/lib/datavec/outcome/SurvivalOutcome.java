/*
 * Combines an event indicator and a time variable into one survival outcome. The constructor
 * counts the samples whose event equals 1.0 and keeps that count. Each subset method applies the
 * same selection to both variables and builds a new outcome, so the count is recomputed for the
 * subset. Equality and hashing use the event, the time and the count.
 */
package gr.solnomex.lib.datavec.outcome;

import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Survival outcome made of an event indicator and a time
 */
public class SurvivalOutcome extends Outcome {

    private static final long serialVersionUID = 8038375619258299255L;

    private final BinaryVariable event;
    private final ContinuousVariable time;
    /**
     * Number of samples whose event value is exactly 1.0, fixed at construction and never updated.
     */
    private final int numnoncensored;

    private int computeNumNonCensoredSamples() {
        int ctr = 0;
        // The event variable is iterated as boxed Double values; e == 1.0 unboxes, so a null
        // element would throw NullPointerException. Events 1, 0, 1, 1 give a count of 3.
        for (final Double e : this.event) {
            if (e == 1.0) {
                ctr++;
            }
        }
        return ctr;
    }

    public SurvivalOutcome(final BinaryVariable event, final ContinuousVariable time) {
        this.event = event;
        this.time = time;
        // Has to come after the event field is assigned, because the count reads this.event.
        this.numnoncensored = this.computeNumNonCensoredSamples();
    }

    public ContinuousVariable getTime() {
        return this.time;
    }

    public BinaryVariable getEvent() {
        return this.event;
    }

    public int numNonCensoredSamples() {
        return this.numnoncensored;
    }

    @Override
    public SurvivalOutcome getSubset(int startinc, int endexc) {
        // Both variables get the same range so their rows stay aligned; the new object recounts
        // events over just that range.
        return new SurvivalOutcome((BinaryVariable) this.event.getSubset(startinc, endexc), (ContinuousVariable) this.time.getSubset(startinc, endexc));
    }

    @Override
    public SurvivalOutcome getSubset(int[] indices, int startinc, int endexc) {
        // Same indices and bounds for event and time, keeping each event paired with its time.
        return new SurvivalOutcome((BinaryVariable) this.event.getSubset(indices, startinc, endexc), (ContinuousVariable) this.time.getSubset(indices, startinc, endexc));
    }

    @Override
    public SurvivalOutcome getSubset(int[] indices) {
        return new SurvivalOutcome((BinaryVariable) this.event.getSubset(indices), (ContinuousVariable) this.time.getSubset(indices));
    }

    @Override
    public SurvivalOutcome getComplementarySubset(int[] indices) {
        return new SurvivalOutcome((BinaryVariable) this.event.getComplementarySubset(indices), (ContinuousVariable) this.time.getComplementarySubset(indices));
    }

    @Override
    public int getNumSamples() {
        // Taken from the event variable alone; callers must pass an event and a time variable of
        // the same length.
        return this.event.getNumSamples();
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
        final SurvivalOutcome other = (SurvivalOutcome) obj;
        if (this.getUniqueID() == other.getUniqueID()) {
            return true;
        }
        if (!Objects.equals(this.event, other.event)) {
            return false;
        }
        if (!Objects.equals(this.time, other.time)) {
            return false;
        }
        // The count is derived from the event variable, so once the events are equal this check
        // also holds.
        return this.numnoncensored == other.numnoncensored;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.event);
        hash = 67 * hash + Objects.hashCode(this.time);
        hash = 67 * hash + this.numnoncensored;
        return hash;
    }

    @Override
    public String toString() {
        // The int count is autoboxed to Integer to fit the Serializable array, giving output such
        // as SurvivalOutcome[event, time, 3].
        return this.getClass().getSimpleName() + Arrays.asList(new Serializable[]{this.event, this.time, this.numnoncensored});
    }

    @Override
    public boolean isConstant() {
        // True only when both the times and the events are constant.
        return this.time.isConstant() && this.event.isConstant();
    }

    @Override
    public VariableMetaData[] getMetaDatas() {
        // Event metadata comes first and time second, the same order as the constructor arguments.
        return new VariableMetaData[]{this.event.getMetaData(), this.time.getMetaData()};
    }
}
