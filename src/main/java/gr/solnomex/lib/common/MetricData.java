/*
 * Base type for a metric result: a point value, a confidence interval, a sorted b_values array and
 * optional metric metadata. Jackson picks the concrete subtype from the "type" property.
 * Subclasses add naming and bounds and build altered copies through withValue and withThreshold.
 * Pairwise comparison in relativeRatio(MetricData) needs index maps set on both objects through
 * setBValInds beforehand. Those maps are transient and are left out of JSON, equals and hashCode.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fenrevel.lib.array.utils.DoubleArrayUtils;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;
import gr.solnomex.lib.common.util.CommonDoubles;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Metric Data is used to keep metric data along with metric information about it
 * eg thresholds.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = MultiMetricData.class, name = "multimetricdata"),
    @JsonSubTypes.Type(value = StandardMetricData.class, name = "stdmetricdata"),
    @JsonSubTypes.Type(value = RocMultiMetricData.class, name = "rocmultismetricdata"),
    @JsonSubTypes.Type(value = NegativeStandardMetricData.class, name =
        "negstdmetricdata")
})
public abstract class MetricData implements Comparable<MetricData>, Serializable {

  private static final long serialVersionUID = -8445941458884450320L;

  protected double value;
  @JsonProperty("upperConfidenceInterval")
  protected double upper_confidence_interval;
  @JsonProperty("lowerConfidenceInterval")
  protected double lower_confidence_interval;
  @JsonProperty("b_values")
  protected double b_values[];
  @JsonProperty("mi")
  protected MetricMeta metric_info;
  // Maps a key shared between two results to a position in b_values; it is assigned only through
  // setBValInds.
  @JsonIgnore
  private transient HashMap<Integer, Integer> b_valInds;

  public MetricData() {
  }

  @JsonCreator
  public MetricData(final double value,
                    final double ci_lower,
                    final double ci_upper,
                    final double b_values[],
                    final MetricMeta mi
  ) {
    this.value = value;
    this.lower_confidence_interval = ci_lower;
    this.upper_confidence_interval = ci_upper;
    this.metric_info = mi;
    // Sorts the caller's array in place, so NaN entries, which Arrays.sort places last, sit at the
    // tail before trimNaN runs; a null array throws NullPointerException here.
    Arrays.sort(b_values);
    this.b_values = DoubleArrayUtils.trimNaN(b_values);
  }

  public String metricId() {
    return null;
  }

  public String className() {
    return "";
  }

  public double getValue() {
    return this.value;
  }

  public abstract MetricData withThreshold(final double thres);

  public abstract MetricData withValue(
      final double value,
      final double ci_lower,
      final double ci_upper,
      final double b_values[]
  );

  @JsonIgnore
  public double getUpperConfidenceInterval() {
    return this.upper_confidence_interval;
  }

  @JsonIgnore
  public double getLowerConfidenceInterval() {
    return this.lower_confidence_interval;
  }

  @JsonIgnore
  public double[] getBValues() {
    return this.b_values;
  }

  @JsonIgnore
  public HashMap<Integer, Integer> getBValInds() {
    return b_valInds;
  }

  @JsonIgnore
  public void setBValInds(final HashMap<Integer, Integer> b_valInds) {
    this.b_valInds = b_valInds;
  }

  @JsonIgnore
  public MetricMeta getMetricInfo() {
    return this.metric_info;
  }

  public abstract Double lowerBound();

  public abstract Double upperBound();

  public abstract String getName();

  public abstract String getShortName();

  // Relative shortfall of this value against reference d, clamped at zero: d=0.8 and value=0.6
  // give (0.8-0.6)/0.8=0.25, while value=0.9 gives a negative ratio and so 0.
  public double relativeRatio(final double d) {
    final double ret = (d - this.getValue()) / d;
    return ret < 0.0 ? 0.0 : ret;
  }

  // Relative shortfall against d with a percentile interval. Only keys present in both index maps
  // contribute a pair, each giving (d - this)/d on the matching b_values entries. Both objects
  // must have had setBValInds called, or this throws NullPointerException.
  public SimpleMetricData relativeRatio(MetricData d) {
    final double ALPHA = 0.05;

    double[] d_b_values = d.getBValues();

    double[] relative_b_values = new double[b_valInds.size()];

    int n = 0;
    // HashMap key order is unspecified, which does not matter because the pairs are sorted before
    // percentiles are read.
    for (Integer i : b_valInds.keySet()) {
      if (d.b_valInds.containsKey(i)) {
        relative_b_values[n] =
            (d_b_values[d.b_valInds.get(i)] - b_values[b_valInds.get(i)]) / d_b_values[d.b_valInds.get(i)];
        n++;
      }
    }

    relative_b_values = DoubleArrayUtils.trimNaN(Arrays.copyOf(relative_b_values, n));

    n = relative_b_values.length;

    double ret = (d.getValue() - this.getValue()) / d.getValue();
    ret = ret < 0 || Double.isInfinite(ret) ? 0 : ret;

    // Indices of the 2.5th and 97.5th percentiles: with n=100 they are 2 and 97; with n=0 both are
    // 0, which fits the one-element fallback below.
    final int lowidx = (int) Math.floor(n * ALPHA / 2);
    final int hiidx = (int) Math.floor(n * (1 - ALPHA / 2));

    Arrays.sort(relative_b_values);

    // With no usable pairs the interval collapses to the point ratio, so value, lower and upper
    // all equal ret.
    if (n == 0) {
      relative_b_values = new double[]{ret};
    }

    // Clamping after sorting keeps the array sorted, since every negative becomes 0 and stays
    // ahead of the positive entries.
    relative_b_values = Arrays.stream(relative_b_values).map(dbl -> {
      if (dbl < 0) {
        dbl = 0;
      }
      return dbl;
    }).toArray();

    return new SimpleMetricData(
        ret,
        relative_b_values[lowidx],
        relative_b_values[hiidx],
        relative_b_values
    );
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() +
           Arrays.asList(
               value,
               metric_info,
               Arrays.asList(
                   lower_confidence_interval,
                   upper_confidence_interval
               ),
               Arrays.toString(b_values)
           );
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 37 * hash + Double.hashCode(this.value);
    hash = 37 * hash + Double.hashCode(this.upper_confidence_interval);
    hash = 37 * hash + Double.hashCode(this.lower_confidence_interval);
    hash = 37 * hash + Arrays.hashCode(this.b_values);
    hash = 37 * hash + Objects.hashCode(this.metric_info);
    return hash;
  }

  // Equality needs the same runtime class; doubles and the b_values arrays are compared through
  // CommonDoubles.equals, and the index map is ignored.
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final MetricData other = (MetricData) obj;
    return CommonDoubles.equals(this.value, other.value) &&
           CommonDoubles.equals(this.lower_confidence_interval,
               other.lower_confidence_interval) &&
           CommonDoubles.equals(this.upper_confidence_interval,
               other.upper_confidence_interval) &&
           CommonDoubles.equals(this.b_values, other.b_values) &&
           Objects.equals(this.metric_info, other.metric_info);
  }

  public String toShortString() {
    return this.toString();
  }
}
