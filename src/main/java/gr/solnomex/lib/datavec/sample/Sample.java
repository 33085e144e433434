/*
 * Sample pairs a vector of doubles with its metadata and serves values by index, as a copy or
 * through iteration, all delegated to the wrapped VectorData. Subset methods build new Samples
 * over a fresh SimpleVectorData but reuse the same metadata object. Equality and hashing cover
 * both metadata and data.
 */
package gr.solnomex.lib.datavec.sample;

import gr.solnomex.lib.datavec.util.CollectionUtils;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class Sample implements Iterable<Double>, Serializable {

    private static final long serialVersionUID = -6151112013575888551L;

    private final SampleMetaData metadata;

    private final VectorData data;

    public Sample(VectorData data, SampleMetaData metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public String getName() {
        return metadata.getName();
    }


    public SampleMetaData getMetaData() {
        return metadata;
    }


    public int getNumVars() {
        return data.size();
    }

    public double getValueAt(int i) {
        return data.getValueAt(i);
    }

    public double[] getDataCopy() {
        return data.getDataCopy();
    }

    @Override
    public Iterator<Double> iterator() {
        return data.iterator();
    }


    /**
     * Picks values at the given positions in the order given, so idx {2, 0, 2} on values [a, b, c]
     * yields [c, a, c]. The result shares this sample's metadata reference.
     */
    public Sample getVariableSubset(int[] idx) {
        double[] result = new double[idx.length];
        for (int i = 0; i < idx.length; i++) {
            result[i] = getValueAt(idx[i]);
        }
        return new Sample(new SimpleVectorData(result), metadata);
    }


    public Sample getComplementaryVariableSubset(int[] idx) {
        // Starts from every position from 0 to getNumVars() - 1 and removes the excluded ones.
        // Indices outside that range are simply not found by remove. The kept positions come in
        // HashSet iteration order, which Java does not promise to be ascending.
        HashSet<Integer> s = new HashSet<>(Indexing.rangeList(0, getNumVars() - 1));
        for (int var : idx) {
            s.remove(var);
        }
        return getVariableSubset(CollectionUtils.toIntArray(s));
    }


    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.metadata);
        hash = 37 * hash + Objects.hashCode(this.data);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sample other = (Sample) obj;
        if (!Objects.equals(this.metadata, other.metadata)) {
            return false;
        }
        return Objects.equals(this.data, other.data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.asList(metadata, data);
    }
}
