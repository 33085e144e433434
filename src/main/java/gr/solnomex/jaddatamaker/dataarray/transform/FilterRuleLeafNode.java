/*
 * Leaf test that applies one comparison operator to a single column of a row.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

import gr.solnomex.jaddatamaker.dataarray.VariableType;

import java.util.List;

public class FilterRuleLeafNode extends FilterRuleTree {
  private final VariableType featureType;
  private final int featureIndex;
  private final FilterCompareOp operator;
  private final List<String> filterValues;

  public FilterRuleLeafNode(VariableType featureType, int featureIndex, FilterCompareOp operator, List<String> filterValues) {
    this.featureType = featureType;
    this.featureIndex = featureIndex;
    this.operator = operator;
    // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not affect
    // evaluation, and it rejects null elements.
    this.filterValues = List.copyOf(filterValues);
  }

  @Override
  public boolean evaluate(String[] sample) {
    return operator.evaluate(featureType, sample[featureIndex], filterValues);
  }
}
