/*
 * Inner tree node that combines two subtrees with AND or OR.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

import com.fasterxml.jackson.annotation.JsonCreator;

public class FilterRuleBranchNode extends FilterRuleTree {
  private final FilterRuleTree left;
  private final FilterLogicalOp op;
  private final FilterRuleTree right;

  @JsonCreator
  public FilterRuleBranchNode(FilterRuleTree left, FilterLogicalOp op, FilterRuleTree right) {
    this.left = left;
    this.op = op;
    this.right = right;
  }

  @Override
  public boolean evaluate(String[] sample) {
    // && and || short-circuit, so the right subtree is not evaluated when the left result already
    // decides the row.
    return switch (op) {
      case AND -> left.evaluate(sample) && right.evaluate(sample);
      case OR -> left.evaluate(sample) || right.evaluate(sample);
    };
  }
}
