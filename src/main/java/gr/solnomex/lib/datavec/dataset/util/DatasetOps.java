/*
 * Joins two datasets that share samples by placing the variables of the second after those of the
 * first.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.variable.Variable;

import java.util.stream.Stream;

public class DatasetOps {

    /**
     * Merges two datasets with the same number of samples
     */
    public static SimpleColumnDataset mergeVertical(Dataset sd1, Dataset sd2) {
        // Only the sample counts are compared; the sample names are not checked.
        if(sd1.getNumSamples() != sd2.getNumSamples()) {
            throw new IllegalArgumentException("Invalid input");
        }

        // Builds a new array, but the Variable objects themselves are shared with both inputs.
        Variable[] concatVariables = Stream.of(sd1.variablesRef(),
                        sd2.variablesRef())
                .flatMap(Stream::of)
                .toArray(Variable[]::new);

        Variable[] concatMetaVariables = Stream.of(sd1.metaVariablesRef(),
                        sd2.metaVariablesRef())
                .flatMap(Stream::of)
                .toArray(Variable[]::new);

        // Sample names come from the first dataset only.
        return new SimpleColumnDataset(concatVariables, sd1.getSampleNames(), concatMetaVariables);
    }
}
