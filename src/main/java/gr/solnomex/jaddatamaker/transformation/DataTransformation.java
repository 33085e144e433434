/*
 * Base for transformations that take one or more annotated datasets and return one or more
 * results. The single-dataset overload wraps its argument in a one-element array and delegates, so
 * subclasses implement only the array form.
 */
package gr.solnomex.jaddatamaker.transformation;

import gr.solnomex.jaddatamaker.dataarray.AnnotatedDataArray;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;

abstract class DataTransformation {
    public abstract TransformationResult[] apply(AnnotatedDataArray[] datasets) throws InvalidInputException;

    public final TransformationResult[] apply(AnnotatedDataArray data) throws InvalidInputException {
        return apply(new AnnotatedDataArray[] {data});
    }
}
