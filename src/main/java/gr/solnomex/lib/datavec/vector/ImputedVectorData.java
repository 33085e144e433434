/*
 * Wraps another vector and replaces NaN with a fixed value each time an element is read. Size
 * comes from the wrapped vector. Subsets are taken from the wrapped vector and wrapped again, so
 * the replacement still applies to them. Nothing is copied until getDataCopy or getDataRef builds
 * an array.
 */
package gr.solnomex.lib.datavec.vector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ImputedVectorData extends VectorData {
    private final VectorData data;
    private final double missingReplacement;

    public ImputedVectorData(VectorData data, double missingReplacement) {
        this.data = data;
        this.missingReplacement = missingReplacement;
    }


    @Override
    public double getValueAt(int i) {
        double ret = data.getValueAt(i);
        // Only NaN is replaced; infinities and every other value pass through unchanged.
        return Double.isNaN(ret) ? missingReplacement : ret;
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < data.size();
            }

            @Override
            public Double next() {
                if(index < data.size()) {
                    return getValueAt(index++);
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
        return data.size();
    }

    @Override
    public double[] getDataRef() {
        return getDataCopy();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(getDataCopy());
    }

    @Override
    public VectorData getSubset(int[] indices, int start, int end) {
        // The inner subset still holds NaN; wrapping it again applies the same replacement when
        // its values are read.
        return new ImputedVectorData(data.getSubset(indices, start, end), missingReplacement);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        return new ImputedVectorData(data.getSubset(start, end), missingReplacement);
    }

    @Override
    public VectorData getSubset(int[] indices) {
        return new ImputedVectorData(data.getSubset(indices), missingReplacement);
    }
}
