/*
 * Picks a concrete builder for a dataset by its runtime type: in-memory column datasets, in-memory
 * sample datasets, or disk-backed variable datasets. Callers add variables, then call build to get
 * the resulting Dataset. The three factories differ only in how the builder is sized: default, a
 * fixed variable count, or a growing count. Any other dataset type raises
 * UnsupportedOperationException.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.dataset.diskdataset.VariableDiskDataset;
import gr.solnomex.lib.datavec.variable.Variable;

public abstract class VectorDatasetBuilder {

    abstract public void addVariable(Variable var);

    abstract public Dataset build();

    public static VectorDatasetBuilder from(Dataset d) {
        // The first matching type check wins, so a class matching several checks goes to the
        // earliest branch.
        if (d instanceof SimpleColumnDataset cd)
            return ColumnVectorDatasetBuilder.from(cd);
        else if (d instanceof SimpleDataset sd)
            return SampleVectorDatasetBuilder.from(sd);
        else if (d instanceof VariableDiskDataset vdd)
            return ColumnVectorDiskDatasetBuilder.from(vdd);
        else
            throw new UnsupportedOperationException("Unsupported Dataset implementation " + d.getClass().getName());
    }

    /**
     * nVars is passed on unchanged as the fixed length, with no range check here.
     */
    public static VectorDatasetBuilder withFixedVars(Dataset d, int nVars) {
        if (d instanceof SimpleColumnDataset cd)
            return ColumnVectorDatasetBuilder.withFixedLength(cd, nVars);
        else if (d instanceof SimpleDataset sd)
            return SampleVectorDatasetBuilder.withFixedLength(sd, nVars);
        else if (d instanceof VariableDiskDataset vdd)
            return ColumnVectorDiskDatasetBuilder.withFixedLength(vdd, nVars);
        else
            throw new UnsupportedOperationException("Unsupported Dataset implementation " + d.getClass().getName());
    }

    /**
     * Sample datasets are rejected here, unlike in the other two factories. Disk datasets get the
     * same builder that from returns.
     */
    public static VectorDatasetBuilder withDynamicVars(Dataset d) {
        if (d instanceof SimpleColumnDataset cd)
            return ColumnVectorDatasetBuilder.withDynamicLength(cd);
        else if (d instanceof SimpleDataset sd)
            throw new UnsupportedOperationException("Unsupported Dataset implementation " + d.getClass().getName());
        else if (d instanceof VariableDiskDataset vdd)
            return ColumnVectorDiskDatasetBuilder.from(vdd);
        else
            throw new UnsupportedOperationException("Unsupported Dataset implementation " + d.getClass().getName());
    }
}
