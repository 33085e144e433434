/*
 * Abstract table of samples (rows) by variables (columns), with meta variables kept apart.
 * Subclasses supply the storage primitives: counts, getValueAt, getVariable, getSample,
 * name-to-index lookups and the list-based getSubset. On top of these, this class builds the array
 * and name conveniences, the complement subsets, value-based equality and hashing, and Java
 * serialization to a file. Each subset convenience ends in the abstract getSubset(List, List), so
 * the subclass decides how a subset is materialised. The protected helpers slice a double[][]
 * whose first index is the sample.
 */
package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.CollectionUtils;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Serves an abstract object for the representation of the dataset. Should be reconsidered.
 */
public abstract class Dataset implements Serializable {

    /**
     * A static counter shared by all datasets: each construction takes the next value, so ids are
     * distinct within one JVM run. The id field is serialized, so a dataset read by fromFile keeps
     * the id it was written with.
     */
    private static int IDCTR = 0;
    private final int id = IDCTR++;

    protected Dataset() {
    }

    public int getUniqueID() {
        return id;
    }

    /**
     * Copies row references, not values, so each result row is the same array as the matching data
     * row. Rows follow the iteration order of indices, and a repeated index repeats its row. For
     * example, indices {2,0} give [data[2], data[0]].
     */
    protected final double[][] getSampleSubset(double[][] data, Indices<Sample> indices) {
        double[][] result = new double[indices.size()][];

        int i = 0;
        for (int idx : indices) {
            result[i++] = data[idx];
        }

        return result;
    }

    /**
     * Unlike the sample version, this allocates new rows and copies values. For example, indices
     * {3,1} turn the row [a,b,c,d] into [d,b].
     */
    protected final double[][] getVariableSubset(double[][] data, Indices<Variable> indices) {
        double[][] result = new double[data.length][indices.size()];

        for (int i = 0; i < data.length; i++) {
            int j = 0;
            for (int idx : indices) {
                result[i][j] = data[i][idx];
                j++;
            }
        }

        return result;
    }

    /**
     * Copies values so that result[i][j] = data[i-th sample index][j-th variable index]. The
     * output is sized by the two index sets, not by data.
     */
    protected final double[][] getSubset(double[][] data, Indices<Sample> samidx, Indices<Variable> varidx) {
        double[][] result = new double[samidx.size()][varidx.size()];

        int i = 0;

        for (int sidx : samidx) {
            int j = 0;

            for (int vidx : varidx) {
                result[i][j] = data[sidx][vidx];
                j++;
            }

            i++;
        }

        return result;
    }

    public abstract Iterator<Variable> variableIterator();

    public abstract int getNumVars();

    public abstract int getNumSamples();

    public abstract Sample[] asSamples();

    public abstract Variable[] asVariables();

    public abstract Variable[] variablesRef();

    /**
     * Default for datasets without meta variables; subclasses that keep them override this.
     */
    public Variable[] metaVariablesRef() {
        throw new IllegalStateException("Cannot return meta variables of Abstract Dataset");
    }

    //TODO: Should be redesigned
    public abstract double getValueAt(int sample, int variable);

    public abstract Variable getVariable(int index);

    /**
     * Resolves through getVariable, so a subclass whose getVariable throws must override this to
     * answer by name.
     */
    public String getVariableName(int i) {
        return getVariable(i).getName();
    }

    public String getSampleName(int i) {
        return getSample(i).getName();
    }

    /**
     * Goes through getSampleName, so a subclass that overrides it (as DistributedDataset does)
     * fills the array without building Sample objects.
     */
    public String[] getSampleNames() {
        String[] sampleNames = new String[getNumSamples()];

        for (int i = 0; i < getNumSamples(); i++) {
            sampleNames[i] = getSampleName(i);
        }

        return sampleNames;
    }

    public abstract Variable getMetaVariable(int index);

    public abstract Variable[] getMetaVariables();

    /**
     * The result follows the order of idx, and range checks are left to getVariable.
     */
    public Variable[] getVariables(int[] idx) {
        Variable[] vars = new Variable[idx.length];

        for (int i = 0; i < vars.length; i++) {
            vars[i] = getVariable(idx[i]);
        }

        return vars;
    }

    public abstract Sample getSample(int index);

    public Sample[] getSamples(int[] idx) {
        Sample[] samples = new Sample[idx.length];

        for (int i = 0; i < samples.length; i++) {
            samples[i] = getSample(idx[i]);
        }

        return samples;
    }

    //TODO: Should be removed or redesigned
    public abstract double[][] getDataCopy();

    //TODO: Should be removed or redesigned
    public abstract double[][] getTransposedDataCopy();

    public abstract SampleMetaData[] getSampleMetaData();

    protected abstract SampleMetaData[] getSampleMetaData(Indices<Sample> samples);

    public abstract VariableMetaData[] getVariableMetaData();

    public abstract VariableMetaData[] getVariableMetaData(String[] vars);

    public abstract Dataset getSubset(List<Integer> samples, List<Integer> variables);

    public Dataset getSubset(int[] samples, int[] variables) {
        // Both array forms become Integer lists and go through the abstract list-based getSubset.
        return getSubset(Indexing.asIntegerList(samples), Indexing.asIntegerList(variables));
    }

    public Dataset getSampleSubset(int start, int end) {
        return getSampleSubset(Indexing.rangeList(start, end));
    }

    public Dataset getSampleSubset(List<Integer> samples) {
        // Keeps every variable by passing the index range from 0 to getNumVars() - 1.
        return getSubset(samples, Indexing.rangeList(0, getNumVars() - 1));
    }

    public Dataset getSampleSubset(int[] samples) {
        return getSampleSubset(Indexing.asIntegerList(samples));
    }

    /**
     * True when each variable is continuous, binary or ordinal, and the loop stops at the first of
     * any other type. A dataset with zero variables returns true.
     */
    public boolean allContinuous() {
        boolean allcont = true;
        for (int i = 0; i < getNumVars(); i++) {
            if (!((getVariable(i) instanceof ContinuousVariable) ||
                    (getVariable(i) instanceof BinaryVariable) ||
                    (getVariable(i) instanceof OrdinalVariable))) {
                allcont = false;
                break;
            }
        }
        return allcont;
    }

    public Dataset getVariableSubset(int start, int end) {
        return getVariableSubset(Indexing.rangeList(start, end));
    }

    public Dataset getVariableSubset(List<Integer> variables) {
        // Keeps every sample by passing the index range from 0 to getNumSamples() - 1.
        return getSubset(Indexing.rangeList(0, getNumSamples() - 1), variables);
    }

    public Dataset getVariableSubset(int[] variables) {
        return getVariableSubset(Indexing.asIntegerList(variables));
    }

    public Dataset getComplementarySampleSubset(int[] samples) {
        // LinkedHashSet keeps the remaining indices in ascending order. For example, 5 samples
        // minus {1,3} leave {0,2,4}. Indices that are out of range or repeated are simply not
        // found by remove.
        LinkedHashSet<Integer> s = new LinkedHashSet<>(Indexing.rangeList(0, getNumSamples() - 1));

        for (int sample : samples) {
            s.remove(sample);
        }

        return getSampleSubset(CollectionUtils.toIntArray(s));
    }

    public Dataset getComplementaryVariableSubset(int[] variables) {
        LinkedHashSet<Integer> s = new LinkedHashSet<>(Indexing.rangeList(0, getNumVars() - 1));

        for (int var : variables) {
            s.remove(var);
        }

        return getVariableSubset(CollectionUtils.toIntArray(s));
    }

    public abstract int getVariableIndex(String name);

    public abstract int getMetaVariableIndex(String name);

    public abstract int getSampleIndex(String name);

    public Variable getVariable(String name) {
        return getVariable(getVariableIndex(name));
    }

    public Variable getMetaVariable(String name) {
        return getMetaVariable(getMetaVariableIndex(name));
    }

    public Sample getSample(String name) {
        return getSample(getSampleIndex(name));
    }

    public abstract int[] getVariableIndices(String[] names);

    public abstract int[] getSampleIndices(String[] names);

    public Variable[] getVariables(String[] names) {
        // Builds a subset dataset only to read its variables back, so the objects returned are
        // whatever the subclass's getSubset puts in that subset.
        return getVariableSubset(getVariableIndices(names)).asVariables();
    }

    public Sample[] getSamples(String[] names) {
        return getSampleSubset(getSampleIndices(names)).asSamples();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < getNumSamples(); i++) {
            for (int j = 0; j < getNumVars(); j++) {
                sb.append(getValueAt(i, j)).append(" ");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    // TO BE OPTIMIZED ASAP!!!
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Dataset)) {
            return false;
        }

        Dataset other = (Dataset) obj;

        if (this == other) {
            return true;
        }

        // Cheapest checks come first: the shape, then every value compared with != (NaN never
        // matches, while 0.0 matches -0.0), then the metadata of each sample and each variable,
        // paired by position.
        if (getNumVars() != other.getNumVars()) {
            return false;
        }

        if (getNumSamples() != other.getNumSamples()) {
            return false;
        }

        for (int i = 0; i < getNumSamples(); i++) {
            for (int j = 0; j < getNumVars(); j++) {
                if (getValueAt(i, j) != other.getValueAt(i, j)) {
                    return false;
                }
            }
        }

        for (int i = 0; i < getNumSamples(); i++) {
            if (!getSample(i).getMetaData().equals(other.getSample(i).getMetaData())) {
                return false;
            }
        }

        for (int i = 0; i < getNumVars(); i++) {
            if (!getVariable(i).getMetaData().equals(other.getVariable(i).getMetaData())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each value, then each sample, then each variable with hash = 59 * hash + x, at a
        // cost proportional to samples times variables. For example, a single cell of 0.0 gives 59
        // * 7 + 0 = 413 before the sample and variable are added.
        int hash = 7;
        for (int i = 0; i < getNumSamples(); i++) {
            for (int j = 0; j < getNumVars(); j++) {
                hash = 59 * hash + Double.hashCode(getValueAt(i, j));
            }
        }

        for (int i = 0; i < getNumSamples(); i++) {
            hash = 59 * hash + getSample(i).hashCode();
        }

        for (int i = 0; i < getNumVars(); i++) {
            hash = 59 * hash + getVariable(i).hashCode();
        }

        return hash;
    }

    private static final long serialVersionUID = 9118027657865391687L;

    public void toFile(String path) throws IOException {
        // Passing false truncates an existing file. The whole object graph of the subclass is
        // written, so everything it references must be Serializable.
        try (FileOutputStream fos = new FileOutputStream(path, false);
             ObjectOutputStream out = new ObjectOutputStream(fos)) {
            out.writeObject(this);
        }
    }

    public static Dataset fromFile(String path) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // Throws ClassCastException if the file holds some other type. Both streams are closed
            // by the try-with-resources.
            return (Dataset) ois.readObject();
        }
    }
}
