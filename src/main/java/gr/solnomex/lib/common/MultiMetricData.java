/*
 * Metric result that also carries a display name, short name, fixed bounds, a class name and a
 * metric identifier, all serialized under snake_case keys. Copies made by withThreshold and
 * withValue keep every descriptive field and change either the metadata or the numbers. Ordering
 * is ascending by value.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

public class MultiMetricData extends MetricData {

  private static final long serialVersionUID = -2885110867609193177L;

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
  @JsonProperty("metric_id")
  private String metric_id;

  public MultiMetricData() {
  }

  public MultiMetricData(final double _value,
                         final double _ci_lower,
                         final double _ci_upper,
                         final double _bvalues[],
                         final MetricMeta _mi,
                         final double _lower_bound,
                         final double _upper_bound,
                         final String _name,
                         final String _short_name,
                         final String _class_name,
                         final String _id
  ) {
    super(_value, _ci_lower, _ci_upper, _bvalues, _mi);
    this.lower_bound = _lower_bound;
    this.upper_bound = _upper_bound;
    this.name = _name;
    this.short_name = _short_name;
    this.class_name = _class_name;
    this.metric_id = _id;
  }

  @Override
  public String className() {
    return class_name;
  }

  /**
   * Keeps value, interval and b_values and replaces only the metadata with
   * metric_info.withThreshold(thres); a null metric_info throws NullPointerException. The shared
   * b_values array is sorted again by the constructor.
   */
  @Override
  public MetricData withThreshold(final double thres) {
    return new MultiMetricData(
        value,
        lower_confidence_interval,
        upper_confidence_interval,
        b_values,
        metric_info.withThreshold(thres),
        lower_bound,
        upper_bound,
        name,
        short_name,
        class_name,
        metric_id
    );
  }

  @Override
  public MetricData withValue(final double value, final double ci_lower, final double ci_upper, final double[] b_values) {
    return new MultiMetricData(
        value,
        ci_lower,
        ci_upper,
        b_values,
        metric_info,
        lower_bound,
        upper_bound,
        name,
        short_name,
        class_name,
        metric_id
    );
  }

  @Override
  public String metricId() {
    return metric_id;
  }

  /**
   * Same value as metricId, hidden from JSON so that metric_id is written only once.
   */
  @JsonIgnore
  public String getMetricId() {
    return metric_id;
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

  /**
   * A null argument ranks below this object; otherwise Double.compare places smaller values first
   * and NaN after every number.
   */
  @Override
  public int compareTo(final MetricData o) {
    if (o == null) {
      return Integer.MAX_VALUE;
    }
    return Double.compare(this.getValue(), o.getValue());
  }

  /**
   * Compact form with only the metadata, class name and identifier, omitting the numeric data.
   */
  @Override
  public String toShortString() {
    return "MultiMetricData{" +
           "info='" + getMetricInfo() + '\'' +
           ", class_name='" + class_name + '\'' +
           ", metric_id='" + metric_id + '\'' +
           '}';
  }
}
