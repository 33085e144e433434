/*
 * Metric result with a name, short name and fixed bounds, where the short name also serves as its
 * metric identifier. Jackson uses the constructor that takes the metadata as a raw object and
 * converts it with MetricMeta.fromJsonObject, while code holding a MetricMeta calls the other one.
 * Copies keep the names and bounds, and ordering is ascending by value.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class StandardMetricData extends MetricData {

  private final String name;
  private final String short_name;
  @JsonProperty("lower_bound")
  private final double lower_bound;
  @JsonProperty("upper_bound")
  private final double upper_bound;

  /**
   * Used by code that holds a typed MetricMeta, including withThreshold, withValue and subclass
   * constructors; Java picks it over the Object overload because MetricMeta is more specific.
   */
  public StandardMetricData(@JsonProperty("value") final double value,
      @JsonProperty("lowerConfidenceInterval") final double ci_lower,
      @JsonProperty("upperConfidenceInterval") final double ci_upper,
      @JsonProperty("b_values") final double b_values[],
      @JsonProperty("mi") final MetricMeta mi,
      @JsonProperty("lower_bound") final double lower_bound,
      @JsonProperty("upper_bound") final double upper_bound,
      @JsonProperty("name") final String name,
      @JsonProperty("short_name") final String short_name
  ) {
    super(value, ci_lower, ci_upper, b_values, mi);
    this.lower_bound = lower_bound;
    this.upper_bound = upper_bound;
    this.name = name;
    this.short_name = short_name;
  }

  /**
   * Jackson entry point: the "mi" value arrives untyped and is converted before it reaches the
   * base constructor.
   */
  @JsonCreator
  public StandardMetricData(@JsonProperty("value") final double value,
      @JsonProperty("lowerConfidenceInterval") final double ci_lower,
      @JsonProperty("upperConfidenceInterval") final double ci_upper,
      @JsonProperty("b_values") final double b_values[],
      @JsonProperty("mi") final Object mi,
      @JsonProperty("lower_bound") final double lower_bound,
      @JsonProperty("upper_bound") final double upper_bound,
      @JsonProperty("name") final String name,
      @JsonProperty("short_name") final String short_name
  ) {
    super(value, ci_lower, ci_upper, b_values, MetricMeta.fromJsonObject(mi));
        this.lower_bound = lower_bound;
        this.upper_bound = upper_bound;
        this.name = name;
        this.short_name = short_name;
    }


  @Override
  public MetricData withThreshold(final double thres) {
    return new StandardMetricData(
        value,
        lower_confidence_interval,
        upper_confidence_interval,
        b_values,
        metric_info.withThreshold(thres),
        lower_bound,
        upper_bound,
        name,
        short_name
    );
  }

  @Override
  public MetricData withValue(final double value, final double ci_lower, final double ci_upper, final double[] b_values) {
    return new StandardMetricData(
        value,
        ci_lower,
        ci_upper,
        b_values,
        metric_info,
        lower_bound,
        upper_bound,
        name,
        short_name
    );
  }


  @Override
  public Double lowerBound() {
    return lower_bound;
  }

  @Override
  public Double upperBound() {
    return upper_bound;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getShortName() {
    return short_name;
  }

  @Override
  public String metricId() {
    return short_name;
  }

  @Override
  public int compareTo(final MetricData o) {
    if (o == null) {
      return Integer.MAX_VALUE;
    }
    return Double.compare(this.getValue(), o.getValue());
  }

  @Override
  public String toShortString() {
    return "StandardMetricData{" +
           "name='" + name + "'" +
           "info='" + getMetricInfo() + "'" +
           '}';
  }

}
