/*
 * Feeds each parsed sample row to two builders at once, one for the training dataset and one for
 * the target outcome, so both fill in a single pass over the rows. The static factories choose the
 * dataset layout: sampleBased gives one row per sample and variableBased gives one column per
 * variable. Both factories pick the outcome builder from the target type, and the private
 * constructor only wires the pair. Callers add every sample with addSample, then call buildDataset
 * and buildOutcome, and each of those checks its own count of added samples against the annotated
 * sample count.
 */
package gr.solnomex.lib.datavec.loader;

import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.Objects;

/**
 * Builder for a {@link Dataset} and {@link Outcome}, that
 * adds one sample at a time, to be used as a memory sensitive alternative.
 *
 * <p>This is achieved by simultaneously constructing the train dataset and outcome,
 * as the only relevant information present in each sample used by outcome is the target
 * value.
 */
public class LowMemSampleDatasetBuilder {

    /**
     * Receives the full string row of each sample and skips the target columns itself when it
     * picks training variables, so the same row can go to both builders.
     */
    private final TrainDatasetBuilder trainDataBuilder;
    private final OutcomeBuilder outcomeBuilder;


    /**
     * Add sample to the dataset and outcome.
     *
     * @param sampleNo   the zero-based index of the sample
     * @param sampleData sample data as string
     */
    public void addSample(int sampleNo, String[] sampleData) {
        // Neither builder writes into sampleData, so the order of these two calls does not change
        // either result.
        trainDataBuilder.addSample(sampleNo, sampleData);
        outcomeBuilder.addSample(sampleNo, sampleData);
    }

    /**
     * Build the dataset.
     */
    public Dataset buildDataset() {
        return trainDataBuilder.build();
    }

    /**
     * Build the outcome.
     */
    public Outcome buildOutcome() {
        return outcomeBuilder.build();
    }

    private LowMemSampleDatasetBuilder(TrainDatasetBuilder trainDataBuilder, OutcomeBuilder outcomeBuilder) {
        this.trainDataBuilder = Objects.requireNonNull(trainDataBuilder);
        this.outcomeBuilder = Objects.requireNonNull(outcomeBuilder);
    }

    /**
     * Return a new sample based {@link LowMemSampleDatasetBuilder}.
     *
     * @param annotations dataset annotations
     * @param target      target information
     * @return new builder
     * @see LowMemSampleDatasetBuilder
     */
    public static LowMemSampleDatasetBuilder sampleBased(DatasetAnnotations annotations, TargetInfo target) {
        // The sample-based builder keeps one double row per sample and wraps each row as a named
        // Sample.
        TrainSampleDatasetBuilder datasetBuilder = TrainSampleDatasetBuilder.newInstance(annotations, target);
        OutcomeBuilder outcomeBuilder = outcomeBuilder(target, annotations);
        return new LowMemSampleDatasetBuilder(datasetBuilder, outcomeBuilder);
    }

    /**
     * Return a new variable based {@link LowMemSampleDatasetBuilder}.
     *
     * @param annotations dataset annotations
     * @param target      target information
     * @return new builder
     * @see LowMemSampleDatasetBuilder
     */
    public static LowMemSampleDatasetBuilder variableBased(DatasetAnnotations annotations, TargetInfo target) {
        // The variable-based builder allocates one double column per training variable up front
        // and fills position sampleNo in each column.
        TrainVariableDatasetBuilder datasetBuilder = TrainVariableDatasetBuilder.newInstance(annotations, target);
        OutcomeBuilder outcomeBuilder = outcomeBuilder(target, annotations);
        return new LowMemSampleDatasetBuilder(datasetBuilder, outcomeBuilder);
    }

    private static OutcomeBuilder outcomeBuilder(TargetInfo target, DatasetAnnotations annotations) {
        // CATEGORICAL and CONTINUOUS use only the first target name. SURVIVAL reads names()[0] as
        // the time-to-event column and names()[1] as the event column, so a survival TargetInfo
        // needs at least two names. Any other type throws IllegalStateException.
        switch (target.type) {
            case CATEGORICAL:
                return OutcomeBuilder.categorical(target.names()[0], annotations);
            case CONTINUOUS:
                return OutcomeBuilder.continuous(target.names()[0], annotations);
            case SURVIVAL:
                return OutcomeBuilder.survival(target.names()[0], target.names()[1], annotations);
            default:
                throw new IllegalStateException("Illegal outcome type " + target.type);
        }
    }
}
