/*
 * Variable holding raw numeric values. Converting it to categorical, ordinal or binary builds a
 * new CategoricalValueMap from the data and the current map, and wraps the same data under the
 * same name.
 */
package gr.solnomex.lib.datavec.variable;

import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.vector.VectorData;

public class ContinuousVariable extends Variable {

  /**
   * Shared metadata used when only data is supplied, so all such variables carry the same name and
   * DirectValueMap.
   */
  private static final VariableMetaData DUMMYCONTINUOUSMETADATA = new VariableMetaData("dummy_continuous", DirectValueMap.INSTANCE);

  private static final long serialVersionUID = 6512018191534016177L;

  public ContinuousVariable(VectorData data) {
    super(data, DUMMYCONTINUOUSMETADATA);
  }

  public ContinuousVariable(VectorData data, VariableMetaData metadata) {
    super(data, metadata);
  }

  @Override
  public ContinuousVariable create(VectorData data, VariableMetaData metadata) {
    return new ContinuousVariable(data, metadata);
  }

  @Override
  public ContinuousVariable asContinuousVariable() {
    return this;
  }

  @Override
  public CategoricalVariable asCategoricalVariable() {
    // A fresh map is built on every call; the result is not cached.
    ValueMap map = new CategoricalValueMap(data, metadata.map);
    return new CategoricalVariable(data, new VariableMetaData(metadata.getName(), map));
  }

  @Override
  public OrdinalVariable asOrdinalVariable() {
    ValueMap map = new CategoricalValueMap(data, metadata.map);
    return new OrdinalVariable(data, new VariableMetaData(metadata.getName(), map));
  }

  @Override
  public BinaryVariable asBinaryVariable() {
    ValueMap map = new CategoricalValueMap(data, metadata.map);
    return new BinaryVariable(data, new VariableMetaData(metadata.getName(), map));
  }

}
