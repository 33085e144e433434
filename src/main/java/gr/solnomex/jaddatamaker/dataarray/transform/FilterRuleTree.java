/*
 * Base of a filter expression tree; evaluate decides whether one row passes.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

public abstract class FilterRuleTree {
  public abstract boolean evaluate(String[] sample);
}
