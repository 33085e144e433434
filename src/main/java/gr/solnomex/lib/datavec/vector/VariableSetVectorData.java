/*
 * A row view across an array of Variable objects: element i is vars[i] read at one fixed sample,
 * so the size is the number of variables. Reads go through each Variable on every call. Subsets
 * copy into a SimpleVectorData. getDataRef is not supported, so callers need the inherited
 * getDataCopy to get an array.
 */
package gr.solnomex.lib.datavec.vector;

import gr.solnomex.lib.datavec.variable.Variable;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class VariableSetVectorData extends VectorData {
    private final Variable[] vars;
    /**
     * Sample position read from every variable.
     */
    private final int index;

    public VariableSetVectorData(Variable[] vars, int index) {
        this.vars = vars;
        this.index = index;
    }

    @Override
    public double getValueAt(int variable) {
        // The argument picks a variable, not a sample.
        return vars[variable].getValueAt(index);
    }

    @Override
    public VectorData getSubset(int[] indices) {
        double[] result = new double[indices.length];
        for(int i = 0; i < indices.length; i++) {
            result[i] = getValueAt(indices[i]);
        }
        return new SimpleVectorData(result);
    }

    @Override
    public VectorData getSubset(int[] indices, int start, int end) {
        // Entries indices[start..end] inclusive choose variables; i + start maps output slot i to
        // its entry.
        double[] result = new double[end - start + 1];
        for(int i = 0; i < result.length; i++) {
            result[i] = getValueAt(indices[i+start]);
        }
        return new SimpleVectorData(result);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        double[] result = new double[end - start + 1];
        for(int i = 0; i < result.length; i++) {
            // Range start..end is inclusive, so start 0, end 2 reads the first three variables.
            result[i] = getValueAt(i + start);
        }
        return new SimpleVectorData(result);
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<>() {
            private int sample = 0;

            @Override
            public boolean hasNext() {
                return sample < vars.length;
            }

            @Override
            public Double next() {
                if(sample < vars.length) {
                    return getValueAt(sample++);
                }
                else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
            }
        };
    }

    @Override
    public int size() {
        return vars.length;
    }

    @Override
    public double[] getDataRef() {
        // Always throws; getDataCopy builds the array from getValueAt instead.
        throw new UnsupportedOperationException("unsupported");
    }
}
