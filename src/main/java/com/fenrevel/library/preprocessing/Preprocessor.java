/*
 * Defines the common contract for fitted data transformations: each subclass turns a Dataset into
 * a new Dataset through preprocess, postprocess and construct, and Jackson picks the concrete
 * subclass from the "type" property when reading JSON. The overloads that take an REngine default
 * to the versions without an engine, so a subclass only overrides them when it uses R. The base
 * class also keeps a per-feature map of supplementary metadata that can be merged into over time
 * and queried by feature name. It also offers helpers that map variable names to indices.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fenrevel.library.external.REngine;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.util.ArrayUtils;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jackson writes the subtype's logical name into "type", and only the classes listed below can be
 * read back polymorphically, so a new subclass must be added here too.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ConstantRemoverFactory.ConstantRemoverPreprocessor.class),
    @JsonSubTypes.Type(value = IdentityPreprocessor.class),
    @JsonSubTypes.Type(value = MeanImputationFactory.MeanImputationPreprocessor.class),
    @JsonSubTypes.Type(value = NormalizerFactory.NormalizerPreprocessor.class),
    @JsonSubTypes.Type(value = IndicatorVariablesFactory.IndicatorVariablesPreprocessor.class),
    @JsonSubTypes.Type(value = PreprocessChainFactory.PreprocessChainPreprocessor.class),
    @JsonSubTypes.Type(value = ModeImputationFactory.ModeImputationPreprocessor.class),
    @JsonSubTypes.Type(value = CustomPreprocessorFactory.CustomPreprocessor.class),
    @JsonSubTypes.Type(value = PythonPreprocessor.class),
    @JsonSubTypes.Type(value = RPreprocessor.class),
    @JsonSubTypes.Type(value = ImageDataPreprocessor.class)
})
public abstract class Preprocessor implements Serializable {

  private static final long serialVersionUID = 2055550082850356311L;

  public abstract Dataset preprocess(Dataset data);
  public Dataset preprocess(Dataset data, REngine eng) {return preprocess(data);}

  public abstract Dataset postprocess(Dataset data);
  public Dataset postprocess(Dataset data, REngine eng) {return postprocess(data);}
  public abstract Dataset construct(Dataset data);
  public Dataset construct(Dataset data, REngine eng) {return construct(data);}

  // The default inverse transform is the identity, so any variable's value comes back unchanged;
  // subclasses that alter values override this.
  public double reverse(String variable, double value) throws Exception {
    return value;
  }

  @JsonProperty("supplementaryMetaData")
  protected Map<String, Set<VariableMetaData>> supplementaryMetaData;

  @JsonIgnore
  public void setSupplementaryMetaData(Map<String, Set<VariableMetaData>> supplementaryMetaData) {
    // A null argument is ignored rather than clearing the existing map. The first non-null map is
    // stored by reference, so later merges also change that caller's map and its sets.
    if (null == supplementaryMetaData) return;
    if (null == this.supplementaryMetaData) this.supplementaryMetaData = supplementaryMetaData;
    else {
      // Merging unions the sets per key: for a key already present the new entries are added to
      // the stored set, which must therefore be mutable, while a new key takes the incoming set as
      // is.
      for (Map.Entry<String, Set<VariableMetaData>> e : supplementaryMetaData.entrySet()) {
        if (this.supplementaryMetaData.containsKey(e.getKey()))
          this.supplementaryMetaData.get(e.getKey()).addAll(e.getValue());
        else this.supplementaryMetaData.put(e.getKey(), e.getValue());
      }
    }
  }

  // Collects the distinct metadata recorded for any of the given names and skips names with no
  // entry. It returns null both when no map is set and when nothing matched, never an empty list,
  // and the list order follows HashSet iteration.
  public List<VariableMetaData> suplementaryMetas(String[] featureNames) {
    if (null == supplementaryMetaData) return null;
    else {
      Set<VariableMetaData> ret = new HashSet<>();
      for (String name : featureNames) {
        Set<VariableMetaData> metaToAdd = supplementaryMetaData.getOrDefault(name, null);
        if (null != metaToAdd) ret.addAll(metaToAdd);
      }
      return ret.isEmpty() ? null : ret.stream().toList();
    }
  }

  @JsonIgnore
  public List<VariableMetaData> getAllSupplementaryMetas() {
    if (null == supplementaryMetaData) return null;
    else {
      Set<VariableMetaData> ret = new HashSet<>();
      for (Map.Entry<String, Set<VariableMetaData>> e : supplementaryMetaData.entrySet())
        ret.addAll(e.getValue());
      return ret.isEmpty() ? null : ret.stream().toList();
    }
  }


  // Delegates to Dataset.getVariableIndices, so the handling of unknown names is left to that
  // method.
  protected int[] vars2ind(Dataset data, String[] var_names) {
    return data.getVariableIndices(var_names);
  }

  // Unlike vars2indexOfDataset, this returns positions within var_names rather than dataset
  // indices: for names {a, x, b} where only a and b exist in data, it yields {0, 2}.
  protected int[] vars2indTest(Dataset data, String[] var_names) {
    ArrayList<Integer> ind = new ArrayList<>();
    for (int i = 0; i < var_names.length; i++) {
      int index = data.getVariableIndex(var_names[i]);
      if (index >= 0) ind.add(i);
    }
    return ArrayUtils.toIntArray(ind);
  }

  // Returns the dataset indices of the names that exist, in var_names order, and drops names for
  // which getVariableIndex is negative; with a at 5, b at 1 and x missing, {a, x, b} gives {5, 1}.
  protected int[] vars2indexOfDataset(Dataset data, String[] var_names) {
    ArrayList<Integer> ind = new ArrayList<>();
    for (int i = 0; i < var_names.length; i++) {
      int index = data.getVariableIndex(var_names[i]);
      if (index >= 0) ind.add(index);
    }
    return ArrayUtils.toIntArray(ind);
  }

}
