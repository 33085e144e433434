/*
 * Standard metric whose ordering is reversed, so larger values sort first, and whose scalar
 * relativeRatio measures how far the value rises above a reference rather than how far it falls
 * below.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public final class NegativeStandardMetricData extends StandardMetricData {

  @JsonCreator
  public NegativeStandardMetricData(@JsonProperty("value") final double _value,
      @JsonProperty("lowerConfidenceInterval") final double _ci_lower,
      @JsonProperty("upperConfidenceInterval") final double _ci_upper,
      @JsonProperty("b_values") final double _bvalues[],
      @JsonProperty("mi") final MetricMeta _mi,
      @JsonProperty("lower_bound") final double _lower_bound,
      @JsonProperty("upper_bound") final double _upper_bound,
      @JsonProperty("name") final String _name,
      @JsonProperty("short_name") final String _short_name
  ) {
    // Passing a MetricMeta selects the StandardMetricData constructor that takes the metadata
    // directly rather than the Object one.
    super(
        _value,
        _ci_lower,
        _ci_upper,
        _bvalues,
        _mi,
        _lower_bound,
        _upper_bound,
        _name,
        _short_name
    );
  }

  @Override
  public int compareTo(final MetricData o) {
    if (o == null) {
      return Integer.MAX_VALUE;
    }
    return -Double.compare(this.getValue(), o.getValue());
  }

  @Override
  public double relativeRatio(final double d) {
    final double ret = (d - this.getValue()) / d;
    return ret > 0.0 ? 0.0 : Math.abs(ret);
  }

}
