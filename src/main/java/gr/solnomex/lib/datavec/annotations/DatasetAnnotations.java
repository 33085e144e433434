package gr.solnomex.lib.datavec.annotations;

import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.stats.DataStats;

import java.util.List;

public interface DatasetAnnotations {

    /**
     * @return an immutable sorted list of all feature names
     */
    public List<String> featureNames();

    /**
     * @return an immutable sorted list of all sample names
     */
    public List<String> sampleNames();

    /**
     * @return an array containing the all sample names in the right sequence
     */
    public String[] sampleNamesArray();

    /**
     * @return an immutable sorted list of names of the features that are qualitative / categorical
     */
    public List<String> categoricalFeatures();

    /**
     * @return an immutable sorted list of names of the features that are meta-features
     */
    public List<String> metaFeatures();

    /**
     * @param featureIndex
     * @return the name of the featureIndex-th variable / feature
     *         (where variable order is based on the optional sorting of all variable names)
     */
    public String featureName(int featureIndex);

    /**
     * @param name
     * @return the index of the variable / feature with this name
     */
    public int indexOf(String name);

    /**
     * @param sampleIndex
     * @return the name of the sampleIndex-th sample
     *         (where sample order is based on the optional sorting of all sample names)
     */
    public String sampleName(int sampleIndex);

    /**
     * Checks if the provided variable name refers to a meta variable
     *
     * @param name A variable (<b>not</b> feature) name
     * @return <code>true</code> if this is a meta variable name
     */
    public boolean isMetaFeature(String name);

    /**
     * Checks if the provided feature name refers to a regular (non-meta) feature
     *
     * @param name A feature name
     * @return <code>true</code> if this is a regular feature name
     */
    public boolean isRegularFeature(String name);

    /**
     * @return the number of samples
     */
    public int nsamples();

    /**
     * @return the type of variable for this variable name
     */
    public VariableType variableTypeOf(String name);

    /**
     * @return the statistics for this variable/feature
     */
    public DataStats statisticsOf(String feature);
}
