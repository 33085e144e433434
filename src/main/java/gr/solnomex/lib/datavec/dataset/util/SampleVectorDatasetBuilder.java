/*
 * Builds an in-memory sample dataset (SimpleDataset) from a fixed number of variables added one at
 * a time, reusing the sample names and meta variables of a source dataset. Like
 * ColumnVectorDatasetBuilder.Fixed, it refuses to build until every slot is set.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

/**
 * Variables are placed in the order in which addVariable is called. On build they are copied into
 * one sample-by-variable matrix.
 */
public class SampleVectorDatasetBuilder extends VectorDatasetBuilder {

    /**
     * Slot i holds the i-th added variable.
     */
    private final Variable[] variablesPlaceHolder;
    private final String[] sampleNames;
    private final Variable[] metaVariables;
    /**
     * Next free slot. An addVariable call past the last slot throws
     * ArrayIndexOutOfBoundsException.
     */
    private int cnt = 0;

    private SampleVectorDatasetBuilder(int nVars, Dataset d) {
        this.variablesPlaceHolder = new Variable[nVars];
        this.sampleNames = d.getSampleNames();
        this.metaVariables = d.getMetaVariables();
    }

    public static SampleVectorDatasetBuilder from(SimpleDataset d) {
        // Gives as many slots as the source has variables.
        return new SampleVectorDatasetBuilder(d.getNumVars(), d);
    }

    public static SampleVectorDatasetBuilder withFixedLength(SimpleDataset d, int nVars) {
        return new SampleVectorDatasetBuilder(nVars, d);
    }

    @Override
    public void addVariable(Variable var) {
        variablesPlaceHolder[cnt++] = var;
    }

    @Override
    public SimpleDataset build() {
        // A build with fewer added variables than slots is refused, so every slot must be filled.
        if (cnt != variablesPlaceHolder.length)
            throw new IllegalStateException("Not all variables have been added");
        // One row per sample of the source, so each added variable must have a value at every
        // sample position.
        double[][] data = new double[sampleNames.length][variablesPlaceHolder.length];
        Sample[] samples = new Sample[sampleNames.length];
        for (int j = 0; j < sampleNames.length; j++) {
            for (int i = 0; i < variablesPlaceHolder.length; i++) {
                data[j][i] = variablesPlaceHolder[i].getValueAt(j);
            }
            samples[j] = new Sample(new SimpleVectorData(data[j]), new SampleMetaData(sampleNames[j]));
        }
        Variable[] variables = new Variable[variablesPlaceHolder.length];
        for (int i = 0; i < variables.length; i++) {
            // create on the added variable builds a variable of the same kind with the same
            // metadata, now over column i of data, so the variables and samples share one matrix.
            variables[i] = variablesPlaceHolder[i].create(new DatasetVariableVectorData(data, i), variablesPlaceHolder[i].getMetaData());
        }
        // The meta variables are the ones obtained from the source at construction.
        return new SimpleDataset(data, variables, samples, metaVariables);
    }
}
