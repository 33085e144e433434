package gr.solnomex.lib.datavec.annotations;

import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.stats.DataStats;

import java.util.List;

public interface DatasetAnnotations {

    /**
     * @return an immutable sorted list of all featureRef names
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
     * @return the name of the featureIndex-th variable / featureRef
     *         (where variable order is based on the optional sorting of all variable names)
     */
    public String featureName(int featureIndex);

    /**
     * @param name
     * @return the index of the variable / featureRef with this name
     */
    public int indexOf(String name);

    /**
     * @param sampleIndex
     * @return the name of the sampleIndex-th sample
     *         (where sample order is based on the optional sorting of all sample names)
     */
    public String sampleName(int sampleIndex);

    /**
     * Checks if the provided svar name refers to a meta svar
     *
     * @param name A variable (<b>not</b> featureRef) name
     * @return <code>true</code> if this is a meta variable name
     */
    public boolean isMetaFeature(String name);

    /**
     * Checks if the provided featureRef name refers to a regular (non-meta) featureRef
     *
     * @param name A featureRef name
     * @return <code>true</code> if this is a regular featureRef name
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
     * @return the statistics for this variable/featureRef
     */
    public DataStats statisticsOf(String feature);
}
