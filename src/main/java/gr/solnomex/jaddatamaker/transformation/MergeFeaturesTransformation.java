/*
 * Folds all input datasets left to right into one by merging their features, and returns it as a
 * single result marked to write back both values and annotations.
 */
package gr.solnomex.jaddatamaker.transformation;

import gr.solnomex.jaddatamaker.dataarray.AnnotatedDataArray;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;

public final class MergeFeaturesTransformation extends DataTransformation {
    private final String merge_name;

    public MergeFeaturesTransformation(String name) {
        this.merge_name = name;
    }

    @Override
    public TransformationResult[] apply(AnnotatedDataArray[] datasets) throws InvalidInputException {
        // datasets must hold at least one element, and a single dataset is returned unmerged.
        // Order follows the array, e.g. [A, B, C] gives (A merged with B) merged with C.
        AnnotatedDataArray curr = datasets[0];
        for(int i=1; i<datasets.length; i++) {
            curr = curr.mergeFeatures(datasets[i]);
        }

        return new TransformationResult[]{new TransformationResult(curr, true, true)};
    }
}
