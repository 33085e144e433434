package gr.solnomex.lib.datavec.loader;

import gr.solnomex.lib.datavec.dataset.Dataset;

/**
 * A train dataset builder, that incrementally builds a dataset.
 *
 */
public interface TrainDatasetBuilder {
    /**
     * Add a sample to the dataset.
     *
     * @param sampleNo   sample number
     * @param sampleData the string values of the sample
     */
    void addSample(int sampleNo, String[] sampleData);

    /**
     * Build the dataset.
     */
    Dataset build();
}
