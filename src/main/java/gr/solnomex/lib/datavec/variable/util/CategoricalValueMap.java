/*
 * Two-way mapping between numeric codes and category labels, built from an explicit map, from
 * paired name and code arrays, or by collecting labels and giving each distinct one a code. The
 * collecting constructors sort a copy of the labels and number the distinct ones 0, 1, 2 in sorted
 * order, so a given set of labels gets the same codes whatever its input order. Lookups go through
 * the BiMap in both directions.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.lib.array.utils.NumericalUtils;

import gr.solnomex.lib.datavec.util.BiMap;
import gr.solnomex.lib.datavec.util.TreeBiMap;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoricalValueMap extends ValueMap {

  private static final long serialVersionUID = -476518831431683901L;
  @JsonProperty("map")
  private final BiMap<Double, String> map;

  @JsonCreator
  public CategoricalValueMap(@JsonProperty("map") BiMap<Double, String> map) {
    this.map = map;
  }

  /**
   * Example: {"b","a","b"} sorts to a,b,b, so a gets 0.0 and b gets 1.0, and the second b is
   * skipped by the containsKey check.
   */
  public CategoricalValueMap(String[] values) {
    var invmap = new TreeBiMap<String, Double>();
    var ctr = 0.0;
    var sortedvalues = Arrays.copyOf(values, values.length);
    Arrays.sort(sortedvalues);
    for (var value : sortedvalues) {
      if (!invmap.containsKey(value)) {
        invmap.put(value, ctr);
        ctr++;
      }
    }
    this.map = invmap.inverse();
  }

  /**
   * Each stored number in vd is first turned into its label through dm, then the labels are coded
   * as in the String array constructor.
   */
  public CategoricalValueMap(VectorData vd, ValueMap dm) {
    var invmap = new TreeBiMap<String, Double>();
    var values = dm.mapValues(vd.getDataCopy());
    var ctr = 0.0;
    var sortedvalues = Arrays.copyOf(values, values.length);
    Arrays.sort(sortedvalues);
    for (var value : sortedvalues) {
      if (!invmap.containsKey(value)) {
        invmap.put(value, ctr);
        ctr++;
      }
    }
    this.map = invmap.inverse();
  }

  /**
   * Codes column i of a row-major table, so every row must have at least i+1 entries.
   */
  public CategoricalValueMap(int i, String[][] values) {
    var invmap = new TreeBiMap<String, Double>();
    var ctr = 0.0;
    var sortedvalues = new String[values.length];
    for (var j = 0; j < sortedvalues.length; j++) {
      sortedvalues[j] = values[j][i];
    }
    Arrays.sort(sortedvalues);
    for (var value : sortedvalues) {
      if (!invmap.containsKey(value)) {
        invmap.put(value, ctr);
        ctr++;
      }
    }
    this.map = invmap.inverse();
  }

  public CategoricalValueMap(int i, List<String[]> values) {
    var invmap = new TreeBiMap<String, Double>();
    var ctr = 0.0;
    var sortedvalues = new String[values.size()];
    for (var j = 0; j < sortedvalues.length; j++) {
      sortedvalues[j] = values.get(j)[i];
    }
    Arrays.sort(sortedvalues);
    for (var value : sortedvalues) {
      // Labels that NumericalUtils.isNaN flags get no code, so mapValue(String) returns NaN for
      // them.
      if (!invmap.containsKey(value) && !NumericalUtils.isNaN(value)) {
        invmap.put(value, ctr);
        ctr++;
      }
    }
    this.map = invmap.inverse();
  }

  /**
   * Pairs name[i] with value[i], so value must be at least as long as name.
   */
  public CategoricalValueMap(String[] name, double[] value) {
    var invmap = new TreeBiMap<String, Double>();
    for (var i = 0; i < name.length; i++) {
      invmap.put(name[i], value[i]);
    }
    this.map = invmap.inverse();
  }

  @Override
  public String mapValue(double value) {
    return map.get(value);
  }

  @JsonIgnore
  public String[] getOriginalValues() {
    return map.values().toArray(new String[0]);
  }

  @Override
  public double mapValue(String value) {
    Double res;
    // A label with no code maps to NaN instead of failing.
    return (res = map.inverseGet(value)) == null ? Double.NaN : res;
  }

  @Override
  public int getNumValues() {
    return map.size();
  }

  @Override
  public int hashCode() {
    var hash = 7;
    hash = 89 * hash + Objects.hashCode(this.map);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance never equals a CategoricalValueMap.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CategoricalValueMap other = (CategoricalValueMap) obj;
    return Objects.equals(this.map, other.map);
  }

  /**
   * Lists each label with its code, for example {a:0.0,b:1.0,} with a comma after every pair.
   */
  public String describe() {
    var sb = new StringBuilder("{");
    for (var key : map.values()) {
      sb.append(key).append(":").append(map.inverseGet(key)).append(",");
    }
    return sb.append("}").toString();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + map;
  }

}
