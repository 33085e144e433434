/*
 * Wraps another Dataset and pairs it with an image name and a map from sample names to image
 * paths. Counts, sample names, samples, variables and metadata are read straight from the wrapped
 * dataset. Value-level access, index lookups and iteration throw UnsupportedOperationException
 * instead. Subsetting rebuilds the wrapper around a sample subset of the wrapped dataset and
 * carries over only the image paths of the samples that remain.
 */
package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ImageDataset extends Dataset {

    /**
     * The wrapped dataset, which the constructor requires to be non-null; every delegating method
     * reads from it.
     */
    private final Dataset dataset;
    private final String imageName;
    /**
     * Keyed by sample name, since getSubset looks up each remaining sample's name in it.
     */
    private final Map<String,String> imagePathMap;

    /**
     * Only the dataset is checked for null. The map is kept by reference, so later changes the
     * caller makes to it show through imagePathMap().
     */
    public ImageDataset(Dataset dataset, String imageName, Map<String,String> imagePathMap){
        this.dataset = Objects.requireNonNull(dataset);
        this.imageName = imageName;
        this.imagePathMap = imagePathMap;
    }

    public Dataset dataset(){
        return this.dataset;
    }

    /**
     * Takes the names from the wrapped dataset's sample metadata, so the array has one entry per
     * sample, in the wrapped dataset's order.
     */
    public String[] sampleNamesArray(){
        return Arrays.stream(dataset.getSampleMetaData()).map(sm -> sm.getName()).toArray(l -> new String[l]);
    }

    @Override
    public String getSampleName(int idx) {
        return dataset.getSampleName(idx);
    }

    public Map<String,String> imagePathMap(){
        return this.imagePathMap;
    }

    public String imageName(){
        return this.imageName;
    }

    @Override
    public int getNumSamples() {
        return dataset.getNumSamples();
    }

    @Override
    public Sample[] asSamples() {
        return dataset.asSamples();
    }

    @Override
    public Variable[] asVariables() {
        return dataset.asVariables();
    }

    @Override
    public Variable[] variablesRef() {
        return dataset.variablesRef();
    }

    /**
     * Always throws, while getMetaVariables delegates to the wrapped dataset.
     */
    @Override
    public Variable[] metaVariablesRef() {
        throw new IllegalStateException("Cannot return meta variables of Abstract Dataset");
    }

    /**
     * Counts one more than the wrapped dataset. For example, 3 wrapped variables give 4, while
     * asVariables still returns the wrapped dataset's 3.
     */
    @Override
    public int getNumVars() {
        return dataset.getNumVars() + 1;
    }

    @Override
    public double getValueAt(int sample, int variable){
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public Variable getVariable(int i) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public Variable getMetaVariable(int i) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public Variable[] getMetaVariables() {
        return dataset.getMetaVariables();
    }

    @Override
    public Sample getSample(int i) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public double[][] getDataCopy() {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public double[][] getTransposedDataCopy() {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public SampleMetaData[] getSampleMetaData() {
        return dataset.getSampleMetaData();
    }

    @Override
    protected SampleMetaData[] getSampleMetaData(Indices<Sample> indices) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public VariableMetaData[] getVariableMetaData() {
        return dataset.getVariableMetaData();
    }

    /**
     * Only an empty request is accepted, and it returns an empty array; any non-empty vars array
     * throws IllegalArgumentException.
     */
    @Override
    public VariableMetaData[] getVariableMetaData(String[] vars) {
        if(vars.length > 0){
            throw new IllegalArgumentException("There are not metadata for image datasets.");
        }
        return new VariableMetaData[0];
    }

    /**
     * Keeps every variable of the wrapped dataset whatever the variables argument holds, and
     * subsets only the samples.
     */
    @Override
    public Dataset getSubset(List<Integer> samples, List<Integer> variables) {
        // Uses the wrapped dataset's own variable count, which is one less than this wrapper's
        // getNumVars, to ask Indexing.rangeList for the indices from 0 to that count minus one.
        Dataset subdata = dataset.getSubset(samples,Indexing.rangeList(0,dataset.getNumVars()-1));

        HashMap<String,String> subimages = new HashMap<String,String>();

        // Iterates the samples actually present in the subset rather than the requested indices. A
        // name absent from imagePathMap is stored with a null path, since HashMap.get returns null
        // for missing keys.
        for(Sample sample : subdata.asSamples()){
            String sname = sample.getName();
            subimages.put(sname, imagePathMap.get(sname));
        }
        // The image name is carried over unchanged, and the new wrapper gets its own map.
        return new ImageDataset(subdata, this.imageName, subimages);
    }

    @Override
    public int getVariableIndex(String name) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public int getMetaVariableIndex(String name) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public int getSampleIndex(String name) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * Returns an empty array for any input, so the result length does not follow names.length.
     */
    @Override
    public int[] getVariableIndices(String[] names) {
        return new int[0];
    }

    @Override
    public int[] getSampleIndices(String[] names) {
        throw new UnsupportedOperationException("Operation not supported");
    }

    @Override
    public Iterator<Variable> variableIterator() {
        throw new UnsupportedOperationException("variableIterator not supported for ImageDataset.");
    }

}
