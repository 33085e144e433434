/*
 * Deprecated metric metadata that Jackson builds from an untyped "info" value, converted through
 * infoFromObject, together with a "meta_info" string; its text form matches
 * ContinuousMetricInfo's.
 */
package gr.solnomex.lib.automl.ml.modelselection.metric.continuous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

@Deprecated
public class ContMiOld extends MetricMeta {
  private final String meta_info;
  
  @JsonCreator
  public ContMiOld(@JsonProperty("info") final Object info,
                   @JsonProperty("meta_info") final String meta_info) {
    super(infoFromObject(info));
    this.meta_info = meta_info;
  }
  
  @Override
  public String toString() {
    return "ContinuousMetricInfo:" + this.getInfo().getInfo();
  }
}
