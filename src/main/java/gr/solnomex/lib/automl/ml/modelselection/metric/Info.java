/*
 * The value that metric metadata carries, such as the threshold a metric was computed at.
 */
package gr.solnomex.lib.automl.ml.modelselection.metric;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public final class Info implements Serializable {

  private static final long serialVersionUID = 1L;

  @JsonProperty("info")
  private final double info;

  @JsonCreator
  public Info(@JsonProperty("info") final double info) {
    this.info = info;
  }

  public double getInfo() {
    return info;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Info other && Double.compare(info, other.info) == 0;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(info);
  }
}
