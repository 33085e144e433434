/*
 * Folds all input datasets left to right into one by merging their samples in array order,
 * returning a single result marked for full write-back.
 */
package gr.solnomex.jaddatamaker.transformation;

import gr.solnomex.jaddatamaker.dataarray.AnnotatedDataArray;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;

public final class MergeSamplesTransformation extends DataTransformation {
    @Override
    public TransformationResult[] apply(AnnotatedDataArray[] datasets) throws InvalidInputException {
        // An empty array fails here; a single dataset passes through unchanged.
        AnnotatedDataArray curr = datasets[0];
        for(int i=1; i<datasets.length; i++) {
            curr = curr.mergeSamples(datasets[i]);
        }

        return new TransformationResult[]{new TransformationResult(curr, true, true)};
    }
}
