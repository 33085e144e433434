/*
 * Metadata kept with a metric result: one Info value, written to JSON as {"info": {"info": x}}.
 * Read back untyped (a map from JSON, or an older bare number), it becomes a ContinuousMetricInfo.
 */
package gr.solnomex.lib.automl.ml.modelselection.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.automl.ml.modelselection.metric.continuous.ContinuousMetricInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

public abstract class MetricMeta implements Serializable {

  private static final long serialVersionUID = 1L;

  @JsonProperty("info")
  private Info info;

  protected MetricMeta() {
  }

  protected MetricMeta(final Info info) {
    this.info = info;
  }

  public Info getInfo() {
    return info;
  }

  /**
   * The metadata of the same metric computed at the given threshold.
   */
  public MetricMeta withThreshold(final double thres) {
    return new ContinuousMetricInfo(thres);
  }

  /**
   * An Info from an untyped JSON value: a number, or a map holding "info"; null stays null.
   */
  protected static Info infoFromObject(final Object info) {
    if (info == null || info instanceof Info) {
      return (Info) info;
    }
    if (info instanceof Map<?, ?> map) {
      return infoFromObject(map.get("info"));
    }
    return new Info(((Number) info).doubleValue());
  }

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public static MetricMeta fromJsonObject(final Object mi) {
    if (mi == null || mi instanceof MetricMeta) {
      return (MetricMeta) mi;
    }
    return new ContinuousMetricInfo(infoFromObject(mi));
  }

  @Override
  public boolean equals(final Object o) {
    return o != null && getClass() == o.getClass() && Objects.equals(info, ((MetricMeta) o).info);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(info);
  }
}
