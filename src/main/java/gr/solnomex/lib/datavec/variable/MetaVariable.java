/*
 * Categorical variable that supports none of the type conversions; only the creation of same-typed
 * copies works.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.vector.VectorData;

public class MetaVariable extends CategoricalVariable {

  public MetaVariable(VectorData data,
      VariableMetaData metadata) {
    super(data, metadata);
  }

  /**
   * Every as...Variable method throws UnsupportedOperationException, so callers must check for
   * this type before converting.
   */
  @Override
  public ContinuousVariable asContinuousVariable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public CategoricalVariable asCategoricalVariable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public OrdinalVariable asOrdinalVariable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public BinaryVariable asBinaryVariable() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Keeps subsets of a MetaVariable as MetaVariable instances.
   */
  @Override
  public Variable create(VectorData data, VariableMetaData metadata) {
    return new MetaVariable(data, metadata);
  }

}
