/*
 * Stores a dataset as a row-major array of doubles, samples by variables, alongside Variable,
 * Sample and meta variable arrays that describe it. Values and copies are read straight from the
 * array, while stored Sample objects are returned as they are. Subsetting first cuts the array
 * through inherited helpers. It then rebuilds Samples from the new rows, Variables as column views
 * over the new array, and meta variables by copying the selected values. Unknown names resolve to
 * Integer.MIN_VALUE.
 */
package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link Dataset} implementation that is backed by a simple array of values having the shape num_samples X num_variables
 * together with
 * arrays of meta-variables and samples, that describe its contents.
 */
public class SimpleDataset extends Dataset {

    private static final long serialVersionUID = -31994376204314141L;

    /**
     * Row i is sample i and column j is variable j. The array is kept by reference and exposed by
     * dataRef, so writes through it show in getValueAt.
     */
    private final double[][] data;
    private final Variable[] variables;
    /**
     * Parallel to the rows of data. getSample and asSamples return these objects, not rows rebuilt
     * from data.
     */
    private final Sample[] samples;
    private final Variable[] metaVariables;
    private final int nvars;
    private final int nsamples;
    private final HashMap<String,Integer> varIndexMap;

    /** Constructor using the given data, that should have a format of num_samples X num_variables.
     * 
     * @param data The backing data array.
     * @param variables The variables
     * @param samples The dataset samples
     * @param metaVariables the meta variables
     */
    public SimpleDataset(double[][] data, Variable[] variables, Sample[] samples, Variable[] metaVariables){
        // The counts come from the samples and variables arrays, not from the shape of data, so
        // data must be at least nsamples by nvars for the copy methods.
        this.data = data;
        this.nsamples = samples.length;
        this.nvars = variables.length;
        this.variables = variables;
        this.samples = samples;
        this.metaVariables = metaVariables;
        this.varIndexMap = new HashMap<String,Integer>();
        // With duplicate variable names the last index wins, because HashMap.put overwrites the
        // earlier entry.
        for(int i=0; i<variables.length; i++)
            varIndexMap.put(variables[i].getName(), i);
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
        return data[sample][variable];
    }

    @Override
    public Variable getVariable(int i) {
        return variables[i];
    }

    @Override
    public Sample getSample(int i) {
        return samples[i];
    }

    /**
     * Copies only the first nvars columns of each row, so any extra columns in data are left out.
     */
    @Override
    public double[][] getDataCopy() {
        double[][] copy = new double[nsamples][nvars];
        for(int i=0; i<copy.length; i++){
            System.arraycopy(data[i], 0, copy[i], 0, nvars);
        }
        return copy;
    }

    @Override
    public Iterator<Variable> variableIterator(){
        return Arrays.stream(variables).iterator();
    }

    /**
     * @return the backing array
     */
    public double[][] dataRef(){
        return data;
    }

    /**
     * Swaps the axes. For 2 samples and 3 variables the result is 3x2, with copy[j][i] =
     * data[i][j].
     */
    @Override
    public double[][] getTransposedDataCopy() {
        double[][] copy = new double[nvars][nsamples];
        for(int i=0; i<nsamples; i++){
            for(int j=0; j<nvars; j++)
                copy[j][i] = data[i][j];
        }
        return copy;
    }

    /**
     * The rows come from the inherited array helper, and row i of newdata is paired with the i-th
     * requested index. For example, indices [4,1] give a first sample carrying sample 4's
     * metadata.
     */
    @Override
    public SimpleDataset getSampleSubset(List<Integer> indices) {
        double [][] newdata =  this.getSampleSubset(this.data, new Indices<Sample>(indices));

        Sample[] newsamples = new Sample[indices.size()];
        int i = 0;
        for(int idx : indices){
            newsamples[i] = new Sample(new SimpleVectorData(newdata[i]), samples[idx].getMetaData());
            i++;
        }

        Variable[] newvariables = new Variable[nvars];
        for(i=0; i<newvariables.length; i++){
            // Each new Variable is made by the old one's create over column i of newdata, with the
            // old metadata, so it reads from the subset array rather than this one.
            newvariables[i] = variables[i].create(new DatasetVariableVectorData(newdata, i), variables[i].getMetaData());
        }

        // Meta variables are not backed by data, so their selected values are copied one by one
        // into new vectors.
        Variable[] newmetavariables = new Variable[metaVariables.length];
        for(i=0; i<newmetavariables.length; i++){
            double[] metadata = new double[indices.size()];
            int j = 0;
            for(int idx : indices){
                metadata[j] = metaVariables[i].getValueAt(idx);
                j++;
            }
            newmetavariables[i] = metaVariables[i].create(new SimpleVectorData(metadata), metaVariables[i].getMetaData());
        }

        return new SimpleDataset(newdata, newvariables, newsamples, newmetavariables);
    }

    /**
     * The sample set is unchanged, so the meta variables pass on as the same array. Samples are
     * rebuilt because their rows now hold only the chosen columns.
     */
    @Override
    public SimpleDataset getVariableSubset(List<Integer> indices){
        double[][] newdata = getVariableSubset(this.data, new Indices<Variable>(indices));

        Variable[] newvariables = new Variable[indices.size()];
        int i = 0;
        for(int idx : indices){
            // The column in newdata is the position i in the request, not the old index idx.
            newvariables[i] = variables[idx].create(new DatasetVariableVectorData(newdata, i), variables[idx].getMetaData());
            i++;
        }

        Sample[] newsamples = new Sample[newdata.length];
        for(i=0; i<newsamples.length; i++){
            // Sample i keeps its own metadata, since a variable subset does not reorder rows.
            newsamples[i] = new Sample(new SimpleVectorData(newdata[i]), samples[i].getMetaData());
        }

        return new SimpleDataset(newdata, newvariables, newsamples, metaVariables);
    }

    /**
     * Cuts both axes in one call to the inherited three-argument helper, then rebuilds Samples,
     * Variables and meta variables as the single-axis methods do. For example, samidx [4,1] with
     * varidx [2] gives a 2x1 array whose first row carries sample 4's metadata.
     */
    @Override
    public SimpleDataset getSubset(List<Integer> samidx, List<Integer> varidx){
        double[][] newdata = getSubset(this.data, new Indices<Sample>(samidx), new Indices<Variable>(varidx));

        Sample[] newsamples = new Sample[samidx.size()];
        int i = 0;
        for(int idx : samidx){
            newsamples[i] = new Sample(new SimpleVectorData(newdata[i]), samples[idx].getMetaData());
            i++;
        }

        Variable[] newvariables = new Variable[varidx.size()];
        i = 0;
        for(int idx : varidx){
            newvariables[i] = variables[idx].create(new DatasetVariableVectorData(newdata, i), variables[idx].getMetaData());
            i++;
        }

        Variable[] newmetavariables = new Variable[metaVariables.length];
        for(i=0; i<newmetavariables.length; i++){
            double[] metadata = new double[samidx.size()];
            int j = 0;
            for(int idx : samidx){
                metadata[j] = metaVariables[i].getValueAt(idx);
                j++;
            }
            newmetavariables[i] = metaVariables[i].create(new SimpleVectorData(metadata), metaVariables[i].getMetaData());
        }

        return new SimpleDataset(newdata, newvariables, newsamples, newmetavariables);
    }

    @Override
    public Sample[] asSamples() {
        // Returns a new array holding the same Sample objects.
        return Arrays.copyOf(samples, nsamples);
    }

    @Override
    public Variable[] asVariables() {
        return Arrays.copyOf(variables, nvars);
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
     * @return the samples as an array reference.
     */
    public Sample[] samplesRef(){
        return samples;
    }

    @Override
    public int getVariableIndex(String name) {
        return varIndexMap.getOrDefault(name, Integer.MIN_VALUE);
    }

    @Override
    public int getSampleIndex(String name) {
        // Linear search that returns the first sample with an equal name.
        for(int i=0; i<samples.length; i++){
            if(samples[i].getName().equals(name)) return i;
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public SampleMetaData[] getSampleMetaData() {
        SampleMetaData[] result = new SampleMetaData[nsamples];
        for(int i=0; i<samples.length; i++){
            result[i] = samples[i].getMetaData();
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

    @Override
    public VariableMetaData[] getVariableMetaData(String[] vars) {
        VariableMetaData[] metas = new VariableMetaData[vars.length];
        for(int i=0; i<metas.length; i++){
            // Each name goes through getVariableIndex, so an unknown name yields Integer.MIN_VALUE
            // as the index and the array access throws ArrayIndexOutOfBoundsException.
            metas[i] = variables[this.getVariableIndex(vars[i])].getMetaData();
        }
        return metas;
    }

    /**
     * Returns the stored metadata objects themselves, one per index in iteration order.
     */
    @Override
    protected SampleMetaData[] getSampleMetaData(Indices<Sample> indices) {
        SampleMetaData[] metadata = new SampleMetaData[indices.size()];
        int i = 0;
        for(int idx : indices){
            metadata[i++] = samples[idx].getMetaData();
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
     * Builds a name-to-index map once, so each lookup is a single map access. With duplicate
     * sample names the map keeps the last index, while getSampleIndex returns the first.
     */
    @Override
    public int[] getSampleIndices(String[] names) {
        int[] result = new int[names.length];
        HashMap<String, Integer> map = new HashMap<String,Integer>(samples.length);
        for(int i=0; i< samples.length; i++)
            map.put(samples[i].getName(), i);

        for(int i=0; i<names.length; i++)
            result[i] = map.getOrDefault(names[i], Integer.MIN_VALUE);

        return result;
    }

    @Override
    public Variable getMetaVariable(int i) {
        return metaVariables[i];
    }

    @Override
    public int getMetaVariableIndex(String name) {
        for(int i=0; i<metaVariables.length; i++){
            if(metaVariables[i].getName().equals(name)) return i;
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public Variable[] getMetaVariables() {
        // A shallow copy: callers may reorder it without affecting this dataset, but the Variable
        // objects are shared.
        return Arrays.copyOf(metaVariables, metaVariables.length);
    }

}
