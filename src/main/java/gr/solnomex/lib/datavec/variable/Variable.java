/*
 * Base column type that pairs a numeric data vector with metadata; most accessors forward to the
 * data vector. Every subset operation routes through the abstract create method, so each subclass
 * returns its own type with the same metadata attached. Equality depends on the exact runtime
 * class as well as on data and metadata.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.util.CollectionUtils;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A {@link Variable} is a tuple of a {@link VectorData} instance and a
 * {@link VariableMetaData} instance. It can be interpreted as a column of a
 * data table.
 */
public abstract class Variable implements Iterable<Double>, Serializable {

  private static final long serialVersionUID = 655556135972861720L;
  protected final VectorData data;
  /**
   * Both fields are fixed at construction, and metadata is passed unchanged to every subset.
   */
  protected final VariableMetaData metadata;

  public Variable(VectorData data, VariableMetaData metadata) {
    this.data = data;
    this.metadata = metadata;
  }

  public double getValueAt(int i) {
    return data.getValueAt(i);
  }

  public VectorData getData() {
    return data;
  }

  public VariableMetaData getMetaData() {
    return metadata;
  }

  public String getName() {
    return metadata.getName();
  }

  public int getNumSamples() {
    return data.size();
  }

  public double[] getDataCopy() {
    return data.getDataCopy();
  }

  public double[] getDataRef() {
    return data.getDataRef();
  }

  public abstract ContinuousVariable asContinuousVariable();

  public abstract CategoricalVariable asCategoricalVariable();

  public abstract OrdinalVariable asOrdinalVariable();

  public abstract BinaryVariable asBinaryVariable();

  @Override
  public Iterator<Double> iterator() {
    return data.iterator();
  }

  public Variable getComplementarySubset(int[] idx) {
    // Starts from the full set of sample positions and removes each listed index; remove ignores
    // duplicates and indices that are not present. The order of the remaining indices follows
    // HashSet iteration.
    HashSet<Integer> s = new HashSet<>(Indexing.rangeList(0, getNumSamples() - 1));
    for (int sample : idx) {
      s.remove(sample);
    }
    return getSubset(CollectionUtils.toIntArray(s));
  }

  public Variable getSubset(int[] indices) {
    return create(data.getSubset(indices), metadata);
  }

  public Variable getSubset(List<Integer> indices) {
    return create(data.getSubset(CollectionUtils.toIntArray(indices)), metadata);
  }

  public Variable getSubset(int[] indices, int start, int end) {
    return create(data.getSubset(indices, start, end), metadata);
  }

  public Variable getSubset(int start, int end) {
    return create(data.getSubset(start, end), metadata);
  }

  /**
   * Factory that each subclass implements to rebuild a variable of its own type around new data.
   */
  public abstract Variable create(VectorData data, VariableMetaData metadata);

  /**
   * Combines the same two fields that equals compares, so equal variables get equal hashes.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 41 * hash + Objects.hashCode(this.data);
    hash = 41 * hash + Objects.hashCode(this.metadata);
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
    // Compares exact classes, so a BinaryVariable never equals a CategoricalVariable even with
    // identical data and metadata.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Variable other = (Variable) obj;
    return Objects.equals(this.data, other.data) && Objects.equals(this.metadata, other.metadata);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.asList(metadata, data);
  }

  public boolean isConstant() {
    // An empty variable counts as constant.
    if (data.size() == 0) {
      return true;
    }
    double val = data.getValueAt(0);
    for (int i = 1; i < data.size(); i++) {
      // Uses !=, so a NaN anywhere makes the variable non-constant: {NaN, NaN} returns false.
      if (val != data.getValueAt(i)) {
        return false;
      }
    }
    return true;
  }
}
