/*
 * Plain storage: the values live in a double array that getDataRef hands out directly. Subsets
 * copy the selected values into a new instance; the two-bound forms take an inclusive end.
 */
package gr.solnomex.lib.datavec.vector;

import java.util.Arrays;
import java.util.Iterator;

public final class SimpleVectorData extends VectorData {
    private final double[] data;

    public SimpleVectorData(double[] data) {
        this.data = data;
    }

    @Override
    public double getValueAt(int i) {
        return data[i];
    }

    @Override
    public Iterator<Double> iterator() {
        return Arrays.stream(data).iterator();
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public double[] getDataRef() {
        return data;
    }

    @Override
    public VectorData getSubset(int[] indices, int start, int end) {
        double[] result = new double[end - start + 1];
        for(int i = 0; i < result.length; i++) {
            result[i] = data[indices[i + start]];
        }
        return new SimpleVectorData(result);
    }

    @Override
    public VectorData getSubset(int start, int end) {
        return new SimpleVectorData(Arrays.copyOfRange(data, start, end + 1));
    }

    @Override
    public VectorData getSubset(int[] indices) {
        double[] result = new double[indices.length];
        for(int i = 0; i < indices.length; i++) {
            result[i] = data[indices[i]];
        }
        return new SimpleVectorData(result);
    }
}
