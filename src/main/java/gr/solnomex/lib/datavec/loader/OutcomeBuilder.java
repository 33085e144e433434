/*
 * Collects the target columns of each sample into preallocated double arrays and wraps them into
 * an Outcome on build. Each string is converted through a ValueMap built from the annotated type
 * and statistics of its variable. Single holds one column: its array has one slot per annotated
 * sample, addSample writes the mapped value at sampleNo and counts the call, and build refuses to
 * run until that count equals the array length. Categorical and Continuous differ only in the
 * variable and outcome types they wrap. Survival sends each sample to a continuous time-to-event
 * builder and a categorical event builder, checks both counts, and pairs the two columns.
 */
package gr.solnomex.lib.datavec.loader;

import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.variable.util.VariableUtils;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Objects;

/**
 * A builder of the various outcomes.
 *
 */
public interface OutcomeBuilder {

    /**
     * Add a sample to the outcome.
     *
     * @param sampleNo    sample number
     * @param sampleValue the string values of the sample
     */
    void addSample(int sampleNo, String[] sampleValue);

    /**
     * Build the outcome object.
     *
     * @return outcome object
     */
    Outcome build();

    /**
     * Create a categorical outcome builder.
     *
     * @param varName     name of categorical outcome
     * @param annotations data set annotations
     * @return categorical outcome builder
     */
    static Categorical categorical(String varName, DatasetAnnotations annotations) {
        // The index is the column of varName in every sample's string array, and Single.addSample
        // reads that position from each row.
        int variableIndex = annotations.indexOf(varName);
        ValueMap valueMap = VariableUtils.valueMapFrom(annotations.variableTypeOf(varName),
                annotations.statisticsOf(varName));
        // Values are sized from the annotations, so 200 annotated samples give a double[200], and
        // build only succeeds after 200 addSample calls.
        return new Categorical(varName, variableIndex, new double[annotations.nsamples()], valueMap, 0);
    }

    /**
     * Create a continuous outcome builder.
     *
     * @param varName     name of continuous outcome
     * @param annotations data set annotations
     * @return continuous outcome builder
     */
    static Continuous continuous(String varName, DatasetAnnotations annotations) {
        int variableIndex = annotations.indexOf(varName);
        ValueMap valueMap = VariableUtils.valueMapFrom(annotations.variableTypeOf(varName),
                annotations.statisticsOf(varName));
        return new Continuous(varName, variableIndex, new double[annotations.nsamples()], valueMap, 0);
    }

    /**
     * Create a survival outcome builder.
     *
     * @param tteVarName   name of the time-to-event variable
     * @param eventVarName name of the event variable
     * @param annotations  data set annotations
     * @return survival outcome builder
     */
    static Survival survival(String tteVarName, String eventVarName, DatasetAnnotations annotations) {
        // Each sub-builder resolves its own column index and value map, so the two target
        // variables are read independently from the same row.
        return new Survival(continuous(tteVarName, annotations),
                categorical(eventVarName, annotations));
    }

    /**
     * Single outcome builder base class.
     *
     */
    abstract class Single implements OutcomeBuilder {
        final String varName;
        private final int variableIndex;
        private final double[] values;
        final ValueMap valueMap;
        /**
         * Counts addSample calls starting from the value passed in, which is 0 from the factories;
         * it counts calls, not distinct sampleNo values.
         */
        int cnt;

        private Single(String varName, int variableIndex, double[] values, ValueMap valueMap, int cnt) {
            this.varName = Objects.requireNonNull(varName);
            this.values = Objects.requireNonNull(values);
            this.variableIndex = variableIndex;
            this.valueMap = Objects.requireNonNull(valueMap);
            this.cnt = cnt;
        }

        double[] values() {
            return values;
        }

        /**
         * Compares the call count with the preallocated length, which equals the annotated sample
         * count; on a mismatch it throws IllegalStateException instead of building from partly
         * filled data.
         */
        void checkCounter() {
            if (cnt != values.length) {
                throw new IllegalStateException("Values inserted are not equal to the number of samples");
            }
        }

        /**
         * Add a sample to the target variable.
         *
         * @param sampleNo    sample number
         * @param sampleValue the string values of the sample
         */
        @Override
        public void addSample(int sampleNo, String[] sampleValue) {
            // A sampleNo outside [0, values.length) throws ArrayIndexOutOfBoundsException before
            // cnt is incremented, so a failed call leaves the count unchanged.
            values[sampleNo] = valueMap.mapValue(sampleValue[variableIndex]);
            cnt++;
        }
    }

    /**
     * Categorical outcome outcome builder.
     *
     */
    class Categorical extends Single {
        private Categorical(String varName, int variableIndex, double[] values, ValueMap valueMap, int cnt) {
            super(varName, variableIndex, values, valueMap, cnt);
        }

        @Override
        public Outcome build() {
            // The count check comes first, so the outcome is never built over slots that are still
            // at their default of 0.0.
            checkCounter();
            SimpleVectorData data = new SimpleVectorData(values());
            return new CategoricalOutcome(new CategoricalVariable(data, new VariableMetaData(varName, valueMap)));
        }
    }

    /**
     * Continuous outcome outcome builder.
     *
     */
    class Continuous extends Single {
        private Continuous(String varName, int variableIndex, double[] values, ValueMap valueMap, int cnt) {
            super(varName, variableIndex, values, valueMap, cnt);
        }

        @Override
        public Outcome build() {
            // Same flow as the categorical builder; only the wrapping variable and outcome types
            // differ.
            checkCounter();
            SimpleVectorData data = new SimpleVectorData(values());
            return new ContinuousOutcome(new ContinuousVariable(data, new VariableMetaData(varName, valueMap)));
        }
    }

    /**
     * Survival outcome outcome builder.
     *
     */
    class Survival implements OutcomeBuilder {
        private final Continuous timeToEvent;
        private final Categorical event;

        private Survival(Continuous timeToEvent, Categorical event) {
            this.timeToEvent = Objects.requireNonNull(timeToEvent);
            this.event = Objects.requireNonNull(event);
        }

        @Override
        public void addSample(int sampleNo, String[] sampleValue) {
            timeToEvent.addSample(sampleNo, sampleValue);
            event.addSample(sampleNo, sampleValue);
        }

        @Override
        public Outcome build() {
            // Both counts are checked before anything is built, so a short count in either column
            // fails the whole survival outcome.
            timeToEvent.checkCounter();
            event.checkCounter();

            // The event column reuses the categorical builder's values and value map but is
            // wrapped as a BinaryVariable. The event variable is passed first and the
            // time-to-event variable second.
            return new SurvivalOutcome(
                    new BinaryVariable(
                            new SimpleVectorData(event.values()),
                            new VariableMetaData(event.varName, event.valueMap)
                    ),
                    new ContinuousVariable(
                            new SimpleVectorData(timeToEvent.values()),
                            new VariableMetaData(timeToEvent.varName, timeToEvent.valueMap)
                    )
            );
        }
    }
}
