/*
 * Bare metric result with no metadata or names, which relativeRatio(MetricData) returns; its
 * bounds are its own confidence interval, and every instance compares equal to any other.
 */
package gr.solnomex.lib.common;

public class SimpleMetricData extends MetricData {
  private static final long serialVersionUID = -2885118345609193177L;

  public SimpleMetricData(final double _value,
                          final double _ci_lower,
                          final double _ci_upper,
                          final double _bvalues[]
  ) {
    super(_value, _ci_lower, _ci_upper, _bvalues, null);
  }

  @Override
  public Double lowerBound() {
    return lower_confidence_interval;
  }

  @Override
  public Double upperBound() {
    return upper_confidence_interval;
  }

  @Override
  public String getName() {
    return "";
  }

  @Override
  public String getShortName() {
    return "";
  }

  @Override
  public double getValue() {
    return value;
  }

  @Override
  public MetricData withThreshold(final double thres) {
    return null;
  }

  @Override
  public MetricData withValue(final double value, final double ci_lower, final double ci_upper, final double[] b_values) {
    return new SimpleMetricData(value, ci_lower, ci_upper, b_values);
  }

  @Override
  public double[] getBValues() {
    return b_values;
  }

  @Override
  public int compareTo(final MetricData metricData) {
    return 0;
  }
}
