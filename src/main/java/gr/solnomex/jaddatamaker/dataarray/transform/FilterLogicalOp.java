/*
 * Boolean connectives that join two filter subtrees, parsed from the exact uppercase words "AND"
 * or "OR"; anything else, including lowercase, raises unknownOperator.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

public enum FilterLogicalOp {
  AND("AND"), OR("OR");

  private final String value;

  FilterLogicalOp(String value) {this.value = value;}

  public static FilterLogicalOp fromString(String op) throws FilterArgumentException {
    return switch (op) {
      case "AND" -> AND;
      case "OR" -> OR;
      default -> throw FilterArgumentException.unknownOperator(op);
    };
  }

  @Override
  public String toString() {
    return value;
  }
}
