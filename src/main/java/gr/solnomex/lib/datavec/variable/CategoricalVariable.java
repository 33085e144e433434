/*
 * Variable whose stored doubles are integer category codes, interpreted through the value map in
 * its metadata. It converts names to codes, counts occurrences per code, and expands itself into
 * binary indicator variables, which are built once and cached. Codes are expected to lie between 0
 * and getNumValues() - 1.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.vector.BinaryVectorData;
import gr.solnomex.lib.datavec.vector.VectorData;

public class CategoricalVariable extends Variable {

    private static final long serialVersionUID = -6055150207554239025L;
    /**
     * Caches the dummy encoding and stays null until first built; it is volatile so a filled array
     * is seen by other threads.
     */
    protected volatile BinaryVariable[] dummyvars = null;

    public CategoricalVariable(VectorData data, VariableMetaData metadata) {
        super(data, metadata);
    }

    @Override
    public Variable create(VectorData data, VariableMetaData metadata) {
        return new CategoricalVariable(data, metadata);
    }

    /**
     * Maps a class name to an integer, in the same way as this Variable's
     * raw data are organized
     *
     * @param class_name the String name of the classValue to map
     * @return the integer mapped value
     */
    public int nameToId(String class_name) {
        // The cast truncates whatever double the value map returns.
        return (int) metadata.getValueMap().mapValue(class_name);
    }

    /**
     * Returns this variable as an array of {@link BinaryVariable}s. If this
     * variable has N possible categorical values, the resulting array will
     * be composed of N-1 binary variables.
     */
    public BinaryVariable[] asDummyVars() {
        return asDummyVars(metadata.getValueMap());
    }

    /**
     * Builds the dummy variables once and caches them; the last category is
     * the reference and gets no variable of its own.
     *
     * @param map currently not used; the dummy variables use this variable's own value map
     * @return the dummy variables
     */
    public BinaryVariable[] asDummyVars(ValueMap map) {
        if (this.dummyvars != null) {
            return this.dummyvars;
        }
        // The last code, numValues - 1, is the reference category. A map with a single value
        // yields an empty array.
        BinaryVariable[] dummyvars = new BinaryVariable[metadata.getValueMap().getNumValues() - 1];
        boolean[][] dummyvals = new boolean[dummyvars.length][data.size()];
        for (int i = 0; i < data.size(); i++) {
            // Example with three categories and data {0, 2, 1}: sample 0 sets dummy 0, sample 1
            // holds the reference code 2 and sets nothing, and sample 2 sets dummy 1. A code
            // outside 0..numValues-1 raises ArrayIndexOutOfBoundsException.
            int curval = (int) Math.round(data.getValueAt(i));
            if (curval != dummyvars.length) {
                dummyvals[curval][i] = true;
            }
        }
        // Every dummy variable shares BINARY_INT and is named after this variable plus an
        // underscore and its code index.
        CategoricalValueMap valuemap = CategoricalValueMap.BINARY_INT;
        for (int i = 0; i < dummyvars.length; i++) {
            dummyvars[i] = new BinaryVariable(
                    BinaryVectorData.from(dummyvals[i]),
                    new VariableMetaData(metadata.getName() + "_" + i, valuemap));
        }
        // The cache is written only after all dummy variables exist, so it never exposes a partly
        // filled array.
        this.dummyvars = dummyvars;
        return dummyvars;
    }

    public int[] histogramm() {
        int nclasses = getMetaData().getNumValues();
        int nsamples = getNumSamples();
        int[] occurences = new int[nclasses];
        for (int i = 0; i < nsamples; i++) {
            // Codes are truncated to int and used directly as bucket indices, so each must be
            // within 0..getNumValues()-1.
            ++occurences[(int) getValueAt(i)];
        }
        return occurences;
    }

    @Override
    public ContinuousVariable asContinuousVariable() {
        return new ContinuousVariable(data, new VariableMetaData(metadata.getName(),DirectValueMap.INSTANCE));
    }

    @Override
    public CategoricalVariable asCategoricalVariable() {
        return this;
    }

    @Override
    public OrdinalVariable asOrdinalVariable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public BinaryVariable asBinaryVariable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
