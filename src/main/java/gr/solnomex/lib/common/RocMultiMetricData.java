/*
 * Metric result with a name, short name, fixed bounds and a class name but no identifier, so
 * metricId keeps the base null. It mirrors MultiMetricData in copying through withThreshold and
 * withValue and in ascending order by value, and its toString is the constant "ROC" whatever the
 * data.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

public class RocMultiMetricData extends MetricData {

  @JsonProperty("name")
  private String name;
  @JsonProperty("short_name")
  private String short_name;
  @JsonProperty("lower_bound")
  private double lower_bound;
  @JsonProperty("upper_bound")
  private double upper_bound;
  @JsonProperty("class_name")
  private String class_name;

  public RocMultiMetricData() {
  }

  public RocMultiMetricData(final double _value,
                            final double _ci_lower,
                            final double _ci_upper,
                            final double _bvalues[],
                            final MetricMeta _mi,
                            final double _lower_bound,
                            final double _upper_bound,
                            final String _name,
                            final String _short_name,
                            final String _class_name
  ) {
    super(_value, _ci_lower, _ci_upper, _bvalues, _mi);
    this.lower_bound = _lower_bound;
    this.upper_bound = _upper_bound;
    this.name = _name;
    this.short_name = _short_name;
    this.class_name = _class_name;
  }

  @Override
  public String className() {
    return class_name;
  }

  @Override
  public MetricData withThreshold(final double thres) {
    return new RocMultiMetricData(
        value,
        lower_confidence_interval,
        upper_confidence_interval,
        b_values,
        metric_info.withThreshold(thres),
        lower_bound,
        upper_bound,
        name,
        short_name,
        class_name
    );
  }

  @Override
  public MetricData withValue(final double value, final double ci_lower, final double ci_upper, final double[] b_values) {
    return new RocMultiMetricData(
        value,
        ci_lower,
        ci_upper,
        b_values,
        metric_info,
        lower_bound,
        upper_bound,
        name,
        short_name,
        class_name
    );
  }

  @JsonIgnore
  @Override
  public Double lowerBound() {
    return lower_bound;
  }

  @JsonIgnore
  @Override
  public Double upperBound() {
    return upper_bound;
  }

  @JsonIgnore
  @Override
  public String getName() {
    return name;
  }

  @JsonIgnore
  @Override
  public String getShortName() {
    return short_name;
  }

  @JsonIgnore
  public String getClassname() {
    return class_name;
  }

  @Override
  public int compareTo(final MetricData o) {
    if (o == null) {
      return Integer.MAX_VALUE;
    }
    return Double.compare(this.getValue(), o.getValue());
  }

  @Override
  public String toString() {
    return "ROC";
  }
}
