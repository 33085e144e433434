/*
 * Splits the samples of the first input dataset at random into two results, using the given
 * percentage and integer generator. The split is plain, stratified by one feature, or grouped by
 * one feature, depending on which feature name is set. Only datasets[0] is read.
 */
package gr.solnomex.jaddatamaker.transformation;

import gr.solnomex.jaddatamaker.dataarray.AnnotatedDataArray;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;
import gr.solnomex.jaddatamaker.util.BoundedRandomIntGenerator;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class RandomSplitTransformation extends DataTransformation {
    /**
     * At most one of stratifyingFeature and groupingFeature may be non-null; apply rejects the
     * case where both are set.
     */
    private final String stratifyingFeature;
    private final String groupingFeature;
    private final double percentage;
    private final BoundedRandomIntGenerator rng;

    public RandomSplitTransformation(String stratifyingFeature, String groupingFeature, double percentage, BoundedRandomIntGenerator rng) {
        this.stratifyingFeature = stratifyingFeature;
        this.groupingFeature = groupingFeature;
        this.percentage = percentage;
        this.rng = rng;
    }

    @Override
    public TransformationResult[] apply(AnnotatedDataArray[] datasets) throws InvalidInputException {
        var input = datasets[0];
        ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> pair;
        // This check runs before any split, so a conflicting configuration fails without touching
        // the data.
        if(stratifyingFeature != null && groupingFeature != null)
            throw new InvalidInputException("Cannot do both stratification and grouping");
        if(stratifyingFeature != null) {
            pair = input.stratifiedRandomSplitSamples(stratifyingFeature, percentage, rng);
        } else if (groupingFeature != null) {
            pair = input.groupedRandomSplitSamples(groupingFeature, percentage, rng);
        } else {
            pair = input.randomSplitSamples(percentage, rng);
        }

        // Results keep the pair's order, left first and right second, and both are flagged to
        // write back values and annotations.
        return new TransformationResult[]{new TransformationResult(pair.left, true, true),
                new TransformationResult(pair.right, true, true)};
    }
}
