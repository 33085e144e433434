/*
 * A column view over a row-major 2D array: element i is data[i][index]. Reads go straight to the
 * shared array with no copy, so later changes to it show through. The size is the number of rows.
 * Every subset reads through getValueAt and copies the result into a SimpleVectorData.
 */
package gr.solnomex.lib.datavec.vector;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DatasetVariableVectorData extends VectorData {
    private final double[][] data;
    /**
     * Column number read from every row. It is not checked against row lengths, so a bad index
     * only fails when a value is read.
     */
    private final int index;

    public DatasetVariableVectorData(double[][] data, int index) {
        this.data = data;
        this.index = index;
    }

    @Override
    public double getValueAt(int sample) {
        return data[sample][index];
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
        // Entries indices[start..end] inclusive pick the rows, and i + start maps output slot i to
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
                return sample < data.length;
            }

            @Override
            public Double next() {
                if(sample < data.length) {
                    return getValueAt(sample++);
                }
                else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public double[] getDataRef() {
        // A column is not one contiguous array, so a new array is built instead.
        return getDataCopy();
    }
}
