/*
 * Stores whole-number values as shorts to save space, with Short.MIN_VALUE standing for NaN. Reads
 * widen each short back to a double. Subsets copy the selected shorts into a new instance. The of
 * factory does the double-to-short conversion.
 */
package gr.solnomex.lib.datavec.vector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ShortVectorData extends VectorData{
    private final short[] data;

    public ShortVectorData(short[] data) {
        this.data = data;
    }

    /**
     * True only if every value has no fractional part; NaN or an infinity gives NaN for % 1, which
     * is not 0, so such arrays return false.
     */
    private boolean canBeShort(double[] data) {
        for(double val : data) {
            if(val % 1d != 0d) {
                return false;
            }
        }
        return true;
    }

    public static ShortVectorData of(double[] data) {
        short[] shortData = new short[data.length];
        for(int i = 0; i < data.length; i++) {
            // The cast truncates toward zero and narrows through int, so 2.7 becomes 2 and 40000.0
            // becomes -25536. A real -32768 is stored as the marker and later reads as NaN.
            shortData[i] = Double.isNaN(data[i]) ? Short.MIN_VALUE : (short)data[i];
        }
        return new ShortVectorData(shortData);
    }

    private boolean isNan(short v) {
        return v == Short.MIN_VALUE;
    }

    @Override
    public double getValueAt(int i) {
        short ret = data[i];
        // Every other short widens exactly to a double.
        return isNan(ret) ? Double.NaN : ret;
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public Double next() {
                if(index < size()) {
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
        return data.length;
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
        // Entries indices[start..end] inclusive choose source positions; i + start maps output
        // slot i to its entry.
        short[] result = new short[end - start + 1];
        for(int i = 0; i < result.length; i++) {
            result[i] = data[indices[i+start]];
        }
        return new ShortVectorData(result);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        short[] result = new short[end - start + 1];
        // end is inclusive, so start 1, end 3 copies three shorts from positions 1..3.
        System.arraycopy(data, start, result, 0, result.length);
        return new ShortVectorData(result);
    }

    @Override
    public VectorData getSubset(int[] indices) {
        short[] result = new short[indices.length];
        for(int i = 0; i < indices.length; i++) {
            result[i] = data[indices[i]];
        }
        return new ShortVectorData(result);
    }
}
