/*
 * Ordinal variable stored like a continuous one. Its conversions either reuse its metadata or
 * switch to a direct value map.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.vector.VectorData;

/**
 * Ordinal variables are represented internally as continuous variables.
 */
public class OrdinalVariable extends ContinuousVariable {

  private static final long serialVersionUID = 7178257311634912210L;

  public OrdinalVariable(VectorData data, VariableMetaData metadata) {
    super(data, metadata);
  }

  @Override
  public ContinuousVariable create(VectorData data, VariableMetaData metadata) {
    // Subsets taken through create stay ordinal.
    return new OrdinalVariable(data, metadata);
  }

  @Override
  public ContinuousVariable asContinuousVariable() {
    // Drops the ordinal value map in favour of DirectValueMap.INSTANCE while keeping the name and
    // data.
    return new ContinuousVariable(data, new VariableMetaData(metadata.getName(),DirectValueMap.INSTANCE));
  }

  @Override
  public CategoricalVariable asCategoricalVariable() {
    // Reuses the existing metadata unchanged, unlike the continuous-to-categorical path, which
    // builds a new map.
    return new CategoricalVariable(data, metadata);
  }

  @Override
  public OrdinalVariable asOrdinalVariable() {
    return this;
  }

  @Override
  public BinaryVariable asBinaryVariable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

}
