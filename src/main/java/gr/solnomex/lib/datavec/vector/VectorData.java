/*
 * Sealed base for the vector storage types. Each subclass supplies element reads, size, iteration
 * and three kinds of subset. The base class builds copies, equality, hashes and text from those
 * reads alone, so they work across storage types. The static factories pick a compact storage type
 * from the variable type and how the values are spread.
 */
package gr.solnomex.lib.datavec.vector;

import com.fenrevel.lib.array.utils.DoubleArrayUtils;

import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.util.CollectionUtils;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.util.Indexing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public sealed abstract class VectorData implements Iterable<Double>, Serializable permits SparseVectorData, ShortVectorData, SimpleVectorData, BinaryVectorData, ImputedVectorData, VariableSetVectorData, DatasetVariableVectorData {
    /**
     * continuous picks sparse storage when the share of entries that differ from the most frequent
     * value exceeds this. With 10 values and the top value seen 3 times, 7/10 = 0.7 > 0.667, so
     * the data is stored sparse.
     */
    protected static final double SPARSE_DATA_THRESHOLD = 2 / 3d;
    /**
     * categorical keeps plain storage when the number of distinct values exceeds this; otherwise
     * it uses shorts.
     */
    protected static final int SHORT_NUM_ELEMENTS_THRESHOLD = 32700;

    public abstract double getValueAt(int i);

    @Override
    public abstract Iterator<Double> iterator();

    public abstract int size();

    public abstract VectorData getSubset(int[] indices);

    public abstract VectorData getSubset(int[] indices, int start, int end);

    public abstract VectorData getSubset(int start, int end);
    
    public double[] getDataCopy() {
        // Built element by element through getValueAt, so it works for every subclass and always
        // returns a new array.
        double[] copy = new double[size()];
        for(int i = 0; i < size(); i++) {
            copy[i] = getValueAt(i);
        }
        return copy;
    }

    public abstract double[] getDataRef();

    @Override
    public final boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof VectorData other)) {
            return false;
        }
        // Storage type is ignored: a BinaryVectorData [1,0] equals a SimpleVectorData [1.0,0.0].
        if(this.size() != other.size()) {
            return false;
        }
        for(int i = 0; i < this.size(); i++) {
            // Uses ==, so any NaN makes a vector unequal even to itself, while 0.0 and -0.0
            // compare equal.
            if(! (this.getValueAt(i) == other.getValueAt(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // An order-dependent polynomial over Double.hashCode of each element, so [1,2] and [2,1]
        // usually hash differently. Adding 0.0 turns -0.0 into 0.0, which equals treats alike.
        int hash = 3;
        for(int i = 0; i < size(); i++) {
            hash = 23 * hash + Double.hashCode(getValueAt(i) + 0.0);
        }
        return hash;
    }



    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(getDataCopy());
    }

    public static VectorData from(VariableType type, double[] data, boolean tryCompress) {
        // With tryCompress false, or a type other than the three listed, the values stay in a
        // plain SimpleVectorData.
        if(tryCompress) {
            if (type.equals(VariableType.CONTINUOUS))
                return continuous(data);
            else if (type.equals(VariableType.CATEGORICAL) || type.equals(VariableType.BINARY))
                return categorical(data);
            else
                return new SimpleVectorData(data);
        }
        else {
            return new SimpleVectorData(data);
        }
    }

    public static VectorData categorical(double[] data) {
        boolean isBinary = DoubleArrayUtils.isBinary(data);
        if(isBinary) {
            // BinaryVectorData.of throws unless each value is exactly 0 or 1.
            return BinaryVectorData.of(data);
        }
        else {
            long uniqueVals = Arrays.stream(data).distinct().count();
            return uniqueVals > VectorData.SHORT_NUM_ELEMENTS_THRESHOLD ? new SimpleVectorData(data) : ShortVectorData.of(data);
        }
    }

    public static VectorData binary(double[] data) {
        return BinaryVectorData.of(data);
    }

    public static VectorData continuous(double[] data) {
        DescriptiveStatisticsUtils.UniqueValDescr descr = DescriptiveStatisticsUtils.describeUniqueVals(data);
        // The multiply by 1d forces floating-point division, so 7/10 gives 0.7 rather than integer
        // 0.
        if(((data.length - descr.maxCnt()) * 1d) / data.length > SPARSE_DATA_THRESHOLD) {
            return SparseVectorData.of(descr, data);
        }
        else {
            return new SimpleVectorData(data);
        }
    }

    public static VectorData continuous(double[] data, VectorData original) {
        // Only the storage type is kept from original; the default value and positions are
        // recomputed from the new data.
        if(original instanceof SparseVectorData) {
            return SparseVectorData.of(data);
        }
        else {
            return new SimpleVectorData(data);
        }
    }

    public VectorData getComplementarySubset(int[] indices) {
        // Starts with every position and removes the given ones. Removing a position that is
        // absent does nothing, so duplicate or out-of-range indices are ignored.
        HashSet<Integer> s = new HashSet<>(Indexing.rangeList(0, this.size()-1));
        for(int sample : indices) {
            s.remove(sample);
        }
        return getSubset(CollectionUtils.toIntArray(s));
    }

}
