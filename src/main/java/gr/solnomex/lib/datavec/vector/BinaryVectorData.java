/*
 * Stores a vector of 0/1 values as a BitSet plus an explicit length, and converts bits back to 0.0
 * or 1.0 whenever values are read. The two factories turn a double or boolean array into bits.
 * Each subset copies the chosen bits into a new instance, which keeps its own length.
 */
package gr.solnomex.lib.datavec.vector;

import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class BinaryVectorData extends VectorData {
    private final BitSet data;
    /**
     * Needed because a BitSet does not record trailing false bits, so its own length cannot give
     * the vector size.
     */
    private final int size;

    private BinaryVectorData(BitSet data, int size) {
        this.data = Objects.requireNonNull(data);
        this.size = size;
    }

    /**
     * Each value must be exactly 0 or 1, or doubleToBoolean throws IllegalArgumentException; NaN
     * fails both comparisons and so throws as well.
     */
    public static BinaryVectorData of(double[] values) {
        BitSet bitSet = new BitSet(values.length);
        for (int i = 0; i < values.length; i++) {
            bitSet.set(i, doubleToBoolean(values[i]));
        }
        return new BinaryVectorData(bitSet, values.length);
    }

    public static BinaryVectorData from(boolean[] values) {
        BitSet bitSet = new BitSet(values.length);
        for (int i = 0; i < values.length; i++) {
            bitSet.set(i, values[i]);
        }
        return new BinaryVectorData(bitSet, values.length);
    }

    @Override
    public VectorData getSubset(int[] indices) {
        BitSet newSet = new BitSet(indices.length);
        for (int i = 0; i < indices.length; i++) {
            // Position i of the new vector takes the bit at data position indices[i], so [3, 0]
            // gives a two-bit vector of bits 3 and 0.
            newSet.set(i, data.get(indices[i]));
        }
        return new BinaryVectorData(newSet, indices.length);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        // end is inclusive: start 2, end 4 gives size 3, with bits 2..4 copied to positions 0..2.
        int size = end - start + 1;
        BitSet newSet = new BitSet(size);
        for (int i = start; i <= end; i++) {
            newSet.set(i - start, data.get(i));
        }
        return new BinaryVectorData(newSet, size);
    }

    @Override
    public VectorData getSubset(int[] indices, int start, int end) {
        // The range here selects entries indices[start..end] inclusive, not data positions; each
        // chosen entry is then looked up in the bit set.
        int size = end - start + 1;
        BitSet newSet = new BitSet(size);
        for (int i = start; i <= end; i++) {
            newSet.set(i - start, data.get(indices[i]));
        }
        return new BinaryVectorData(newSet, size);
    }

    @Override
    public double getValueAt(int i) {
        // BitSet.get returns false for an index past the highest set bit, so such reads give 0.0
        // rather than an exception.
        return booleanToDouble(data.get(i));
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size;
            }


            @Override
            public Double next() {
                if(index < size) {
                    return booleanToDouble(data.get(index++));
                }
                else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public double[] getDataRef() {
        // No double array is held, so a freshly built copy is the only array that can be returned.
        return getDataCopy();
    }
    
    private static double booleanToDouble(boolean b) {
        return !b ? 0d : 1d;
    }

    private static boolean doubleToBoolean(double d) {
        // Exact comparison: -0.0 equals 0d and maps to false, while 0.5 is rejected.
        if (d == 0d)
            return false;
        else if (d == 1d)
            return true;
        else
            throw new IllegalArgumentException("Illegal Value "+d);
    }
}
