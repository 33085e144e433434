/*
 * Turns a dataset into samples whose categorical variables are expanded into dummy columns, using
 * one stored value map per variable, kept in dataset variable order and serialized under the JSON
 * key maps.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.sample.Sample;

public class BinarizationVariableTransformer extends VariableTransformer {

  private static final long serialVersionUID = 269322859343216421L;
  @JsonProperty("maps")
  private final ValueMap[] maps;

  @JsonCreator
  public BinarizationVariableTransformer(@JsonProperty("maps") ValueMap[] maps) {
    this.maps = maps;
  }

  @Override
  public Sample[] transform(Dataset dataset) {
    return VariableUtils.asContinuousSamples(dataset, maps);
  }


}
