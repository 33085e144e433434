/*
 * Keeps the most frequent value as a default, plus sorted arrays of the positions and values that
 * differ from it. A read binary-searches the position list and falls back to the default when the
 * position is absent. The position list must stay in ascending order for that search to work. The
 * factories and every subset build it in increasing order, and subsets keep the same default.
 */
package gr.solnomex.lib.datavec.vector;

import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.ArrayUtils;

public final class SparseVectorData extends VectorData {
    /**
     * Positions in ascending order, matched one-to-one with nonDefaultValues; Arrays.binarySearch
     * needs this order.
     */
    private final int[] nonDefaultIndices;
    private final double[] nonDefaultValues;
    private final double defaultValue;
    private final int size;

    public SparseVectorData(int[] nonDefaultIndices, double[] nonDefaultValues, double defaultValue, int size) {
        this.nonDefaultIndices = nonDefaultIndices;
        this.nonDefaultValues = nonDefaultValues;
        this.defaultValue = defaultValue;
        this.size = size;
    }

    public static SparseVectorData of(double[] values) {
        // describeUniqueVals supplies the unique values and the count and position of the most
        // frequent one, which becomes the default.
        return SparseVectorData.of(DescriptiveStatisticsUtils.describeUniqueVals(values), values);
    }

    public static SparseVectorData of(DescriptiveStatisticsUtils.UniqueValDescr vals, double[] values) {
        // Sized on the assumption that maxCnt counts exactly the entries equal to the chosen
        // default. For [0,5,0,0,7], maxCnt is 3, so both arrays hold 2 entries: positions [1,4]
        // and values [5,7].
        int[] nonDefaultIndices = new int[values.length - vals.maxCnt()];
        double[] nonDefaultValues = new double[values.length - vals.maxCnt()];
        double defaultValue = vals.uniqueVals()[vals.maxInd()];
        int iter = 0;
        for(int i = 0; i < values.length; i++) {
            // nanEq lets a NaN default match NaN entries. With plain ==, NaN would never equal
            // itself and every NaN would be stored as a differing entry.
            if(!nanEq(values[i], defaultValue)) {
                nonDefaultIndices[iter] = i;
                nonDefaultValues[iter++] = values[i];
            }
        }
        int size = values.length;
        return new SparseVectorData(nonDefaultIndices, nonDefaultValues, defaultValue, size);
    }

    private static boolean nanEq(double val1, double val2) {
        return val1 == val2 || (Double.isNaN(val1) && Double.isNaN(val2));
    }

    private int findValueIndex(int ind) {
        // Returns a slot in nonDefaultValues, or a negative number when the position holds the
        // default.
        return Arrays.binarySearch(nonDefaultIndices, ind);
    }

    @Override
    public double getValueAt(int i) {
        int ind = findValueIndex(i);
        return ind < 0 ? defaultValue : nonDefaultValues[ind];
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<Double>() {
            private int index = 0;
            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public Double next() {
                if(index < size) {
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
        return size;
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
        // Sized for the worst case, where every chosen entry differs from the default, then
        // trimmed to iter below.
        int[] nonDefaultIndices = new int[indices.length];
        double[] nonDefaultValues = new double[indices.length];
        int iter = 0;
        for(int i = 0; i <= (end - start); i++) {
            int ind = findValueIndex(indices[i+start]);
            if(ind >= 0) {
                // The stored position is the output slot i, not the source position, and i only
                // grows, so the new list stays sorted.
                nonDefaultIndices[iter] = i;
                nonDefaultValues[iter++] = this.nonDefaultValues[ind];
            }
        }
        // ArrayUtils.subarray keeps only the first iter filled slots, so unused zeros are not
        // mistaken for positions.
        nonDefaultIndices = ArrayUtils.subarray(nonDefaultIndices, 0, iter);
        nonDefaultValues = ArrayUtils.subarray(nonDefaultValues, 0, iter);
        return new SparseVectorData(nonDefaultIndices, nonDefaultValues, defaultValue, end - start + 1);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        // Walks the stored positions in order and shifts each one by start. The break is valid
        // only because positions ascend. For positions [1,4,9] with start 3 and end 8, the result
        // holds [1] and has size 6.
        int[] nonDefaultIndices = new int[end - start + 1];
        double[] nonDefaultValues = new double[end - start + 1];
        int i = 0;
        for(int k = 0; k < this.nonDefaultIndices.length; k++) {
            int ind = this.nonDefaultIndices[k];
            if(ind >= start) {
                if(ind > end) {
                    break;
                }
                nonDefaultIndices[i] = ind - start;
                nonDefaultValues[i++] = this.nonDefaultValues[k];
            }
        }
        nonDefaultIndices = ArrayUtils.subarray(nonDefaultIndices, 0, i);
        nonDefaultValues = ArrayUtils.subarray(nonDefaultValues, 0, i);
        return new SparseVectorData(nonDefaultIndices, nonDefaultValues, defaultValue, end - start + 1);
    }

    @Override
    public VectorData getSubset(int[] indices) {
        int[] nonDefaultIndices = new int[indices.length];
        double[] nonDefaultValues = new double[indices.length];
        int iter = 0;
        for(int i = 0; i < indices.length; i++) {
            int ind = findValueIndex(indices[i]);
            if(ind >= 0) {
                nonDefaultIndices[iter] = i;
                nonDefaultValues[iter++] = this.nonDefaultValues[ind];
            }
        }
        nonDefaultIndices = ArrayUtils.subarray(nonDefaultIndices, 0, iter);
        nonDefaultValues = ArrayUtils.subarray(nonDefaultValues, 0, iter);
        // The new size is the number of requested positions, whether or not they held default
        // values.
        return new SparseVectorData(nonDefaultIndices, nonDefaultValues, defaultValue, indices.length);
    }
}
