/*
 * Stores a dataset column-wise, as an array of Variable objects plus parallel sample names and
 * meta variables. Cell values, rows and copies are read through each Variable, so a sample is
 * assembled on demand by walking every column. Variable names are indexed once in the constructor,
 * while sample and meta variable names are searched linearly. Subsets select or subset Variables
 * and return a new instance. Unknown names resolve to Integer.MIN_VALUE.
 */
package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

/** A {@link Dataset} that is backed by a column of {@link Variable} objects provided at construction time.
 * 
 */
public class SimpleColumnDataset extends Dataset {

    private static final long serialVersionUID = -31994301348161345L;

    /**
     * One Variable per column. Each must hold at least nsamples values, since getSample and
     * getDataCopy read index i of every column.
     */
    private final Variable[] variables;
    /**
     * Entry i names the sample at row i.
     */
    private final String[] sampleNames;
    private final Variable[] metaVariables;
    private final int nvars;
    private final int nsamples;
    /**
     * Maps each variable name to its column index. It is built once in the constructor, so it
     * matches the variables array as given then.
     */
    private final HashMap<String,Integer> varIndexMap;

    /** Constructor.
     * 
     * @param variables the {@link Variable} objects that the internal dataset will be built from.
     * @param samples the sample names (if any)
     * @param metaVariables the meta variables
     */
    public SimpleColumnDataset(Variable[] variables, String[] samples, Variable[] metaVariables){
        // The sample count comes from the names array, not from the variables, so samples must be
        // non-null even with no variables, as in empty().
        this.nsamples = samples.length;
        this.nvars = variables.length;
        this.variables = variables;
        this.sampleNames = samples;
        this.metaVariables = metaVariables;
        this.varIndexMap = new HashMap<String,Integer>();
        // With duplicate variable names the last index wins, because HashMap.put overwrites the
        // earlier entry.
        for(int i=0; i<variables.length; i++)
            varIndexMap.put(variables[i].getName(), i);
    }

    @Override
    public Iterator<Variable> variableIterator(){
        return Arrays.stream(variables).iterator();
    }

    @Override
    public int getNumVars() {
        return nvars;
    }

    @Override
    public int getNumSamples() {
        return nsamples;
    }

    @Override
    public double getValueAt(int sample, int variable) {
        return variables[variable].getValueAt(sample);
    }

    @Override
    public Variable getVariable(int i) {
        return variables[i];
    }

    /**
     * Builds a new row by reading index i from each column, so each call costs one read per
     * variable and returns a fresh Sample.
     */
    @Override
    public Sample getSample(int i) {
        double[] smpl = new double[variables.length];
        for(int v=0; v<variables.length; v++)
            smpl[v] = variables[v].getValueAt(i);
        return new Sample(new SimpleVectorData(smpl),new SampleMetaData(sampleNames[i]));
    }

    /**
     * Turns column storage into row-major form. With 2 samples and 3 variables, copy is 2x3 and
     * copy[i][j] holds value i of column j.
     */
    @Override
    public double[][] getDataCopy() {
        double[][] copy = new double[nsamples][nvars];
        for(int j=0; j<nvars; j++){
            // Reads the column through getDataRef and copies its first nsamples values.
            double[] d = variables[j].getDataRef();
            for(int i=0; i<copy.length; i++)
                copy[i][j] = d[i];
        }
        return copy;
    }

    /**
     * Row j of the result is whatever Variable.getDataCopy returns for column j.
     */
    @Override
    public double[][] getTransposedDataCopy() {
        double[][] copy = new double[nvars][];
        for(int j=0; j<nvars; j++)
            copy[j] = variables[j].getDataCopy();
        return copy;
    }

    /**
     * Applies Variable.getSubset to every variable and meta variable and picks sample names by the
     * same indices, so all three stay aligned. For example, indices [2,0] make sample 2 the first
     * sample.
     */
    @Override
    public SimpleColumnDataset getSampleSubset(List<Integer> indices) {
        Variable[] newvariables = new Variable[nvars];
        IntStream.range(0, newvariables.length).forEach(i -> newvariables[i] = variables[i].getSubset(indices));
        Variable[] newmetavariables = new Variable[metaVariables.length];
        IntStream.range(0, newmetavariables.length).forEach(i -> newmetavariables[i] = metaVariables[i].getSubset(indices));
        return new SimpleColumnDataset(newvariables, indices.stream().map(ind -> sampleNames[ind]).toArray(String[]::new), newmetavariables);
    }

    /**
     * Selects columns by index without copying them. The new dataset shares the chosen Variable
     * objects, the sample names array and the meta variables array with this one.
     */
    @Override
    public SimpleColumnDataset getVariableSubset(List<Integer> indices){
        Variable[] sel = new Variable[indices.size()];
        for(int i = 0; i < indices.size(); i++){
            sel[i] = variables[indices.get(i)];
        }
        return new SimpleColumnDataset(sel, sampleNames, metaVariables);
    }

    /**
     * Narrows the columns first, so the sample subsetting then touches only the selected
     * variables.
     */
    @Override
    public SimpleColumnDataset getSubset(List<Integer> samidx, List<Integer> varidx){
        return getVariableSubset(varidx).getSampleSubset(samidx);
    }

    @Override
    public Sample[] asSamples() {
        // Each sample is rebuilt through getSample, which costs nsamples times nvars reads in
        // total.
        return IntStream.range(0, nsamples).mapToObj(this::getSample).toArray(Sample[]::new);
    }

    @Override
    public Variable[] asVariables() {
        // Returns a new array holding the same Variable objects, whereas variablesRef returns the
        // backing array itself.
        return Arrays.copyOf(variables, nvars);
    }

    @Override
    public String getSampleName(int i) {
        return sampleNames[i];
    }

    @Override
    public Variable[] variablesRef() {
        return variables;
    }

    @Override
    public Variable[] metaVariablesRef() {
        return metaVariables;
    }

    /**
     * Unknown names give Integer.MIN_VALUE.
     */
    @Override
    public int getVariableIndex(String name) {
        return varIndexMap.getOrDefault(name, Integer.MIN_VALUE);
    }

    /**
     * ArrayUtils.indexOf returns a negative value when the name is absent, and this maps it to
     * Integer.MIN_VALUE to match getVariableIndex. Among duplicate names the first match is
     * returned.
     */
    @Override
    public int getSampleIndex(String name) {
        int ret = ArrayUtils.indexOf(this.sampleNames, name);
        return ret < 0 ? Integer.MIN_VALUE : ret;
    }

    /**
     * Creates new SampleMetaData objects from the names on every call.
     */
    @Override
    public SampleMetaData[] getSampleMetaData() {
        SampleMetaData[] result = new SampleMetaData[nsamples];
        for(int i=0; i<nsamples; i++){
            result[i] = new SampleMetaData(sampleNames[i]);
        }
        return result;
    }

    @Override
    public VariableMetaData[] getVariableMetaData() {
        VariableMetaData[] result = new VariableMetaData[nvars];
        for(int i=0; i<variables.length; i++){
            result[i] = variables[i].getMetaData();
        }
        return result;
    }

    /**
     * Each name goes through getVariableIndex, so an unknown name yields Integer.MIN_VALUE as the
     * index and the array access throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public VariableMetaData[] getVariableMetaData(String[] vars) {
        VariableMetaData[] metas = new VariableMetaData[vars.length];
        for(int i=0; i<metas.length; i++){
            metas[i] = variables[this.getVariableIndex(vars[i])].getMetaData();
        }
        return metas;
    }

    /**
     * Fills one entry per index in iteration order, so duplicate indices give duplicate entries.
     */
    @Override
    protected SampleMetaData[] getSampleMetaData(Indices<Sample> indices) {
        SampleMetaData[] metadata = new SampleMetaData[indices.size()];
        int i = 0;
        for(int idx : indices){
            metadata[i++] = new SampleMetaData(sampleNames[idx]);
        }
        return metadata;
    }

    @Override
    public int[] getVariableIndices(String[] names) {
        int[] result = new int[names.length];
        for(int i=0; i<names.length; i++)
            result[i] = varIndexMap.getOrDefault(names[i], Integer.MIN_VALUE);

        return result;
    }

    /**
     * Each name is resolved by getSampleIndex's linear search, not through a map.
     */
    @Override
    public int[] getSampleIndices(String[] names) {
        return Arrays.stream(names).mapToInt(this::getSampleIndex).toArray();
    }

    @Override
    public Variable getMetaVariable(int i) {
        return metaVariables[i];
    }

    /**
     * Linear search that returns the first meta variable with an equal name.
     */
    @Override
    public int getMetaVariableIndex(String name) {
        for(int i=0; i<metaVariables.length; i++){
            if(metaVariables[i].getName().equals(name)) return i;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A shallow copy: callers may reorder it without affecting this dataset, but the Variable
     * objects are shared.
     */
    @Override
    public Variable[] getMetaVariables() {
        return Arrays.copyOf(metaVariables, metaVariables.length);
    }

    /**
     * Determine equality, based on dimensions, sample names, meta variables and variables.
     */
    @Override
    public boolean equals(Object obj) {
        // Reads the other side through its accessors, and Arrays.equals compares elements with
        // their own equals.
        if (obj == null) return false;
        if (!(obj instanceof SimpleColumnDataset)) return false;
        SimpleColumnDataset other = (SimpleColumnDataset) obj;

        return this.nvars == other.getNumVars()
                && this.nsamples == other.getNumSamples()
                && Arrays.equals(this.sampleNames, other.getSampleNames())
                && Arrays.equals(this.metaVariables, other.getMetaVariables())
                && Arrays.equals(this.variables, other.asVariables());
    }

    /**
     * Hash code is the sum of several weighted factors.
     * The returned hash code of this object depends on:
     * <ul>
     *     <li>Sample names</li>
     *     <li>Number of variables</li>
     *     <li>Variable index map</li>
     *     <li>Variables</li>
     * </ul>
     * Metavariables are not taken into account for hash code computation.
     * @return object hashcode.
     */
    @Override
    public int hashCode() {
        // A weighted sum that wraps silently on int overflow. For example, with no variables the
        // count term is 0, Objects.hashCode of the empty map is 0, and Arrays.hashCode of the
        // empty array is 1, giving 7 + 37 * (hash of the names) + 18345.
        int hash = 7;
        hash += Arrays.hashCode(sampleNames)*37;
        hash += getNumVars()*66;
        hash += Objects.hashCode(varIndexMap);
        hash += Arrays.hashCode(variables)*18345;
        return hash;
    }

    /**
     * Produces an empty Dataset which contains only the given samples
     * @param samples the sample names to include
     * @return the empty SimpleColumnDataset
     */
    public static SimpleColumnDataset empty(String[] samples){
        // Has zero variables and zero meta variables, so getNumVars is 0 while getNumSamples
        // equals samples.length.
        return new SimpleColumnDataset(new Variable[] {}, samples, new Variable[] {});
    }
}
