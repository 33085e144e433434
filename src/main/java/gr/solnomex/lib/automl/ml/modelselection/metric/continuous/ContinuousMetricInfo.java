/*
 * Metric metadata holding one Info value, built either by Jackson from an "info" property or
 * directly from a double, which is wrapped in a new Info.
 */
package gr.solnomex.lib.automl.ml.modelselection.metric.continuous;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.automl.ml.modelselection.metric.Info;
import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

public final class ContinuousMetricInfo extends MetricMeta {
  
  private static final long serialVersionUID = 1231067889035164891L;
  
  public ContinuousMetricInfo() {
  }
  
  @JsonCreator
  public ContinuousMetricInfo(@JsonProperty("info") final Info info) {
    super(info);
  }
  
  public ContinuousMetricInfo(final double info) {
    super(new Info(info));
  }
  
  
  @Override
  public String toString() {
    // Prints the inner value reached through getInfo().getInfo(), prefixed with the class label.
    return "ContinuousMetricInfo:" + this.getInfo().getInfo();
  }
}
