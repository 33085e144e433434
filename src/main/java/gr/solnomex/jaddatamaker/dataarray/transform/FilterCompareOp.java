/*
 * Defines the comparison operators that a filter leaf applies to one feature value; each is parsed
 * from its symbol, checked once against the feature type and operand list, and then evaluated per
 * row. checkArguments must pass before evaluate is used, because evaluate reads operands by index
 * without checking how many there are or whether they parse as numbers. Features whose
 * representation type is Double are compared as doubles, while other types fall back to string
 * equality or emptiness.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

import com.fenrevel.lib.array.utils.NumericalUtils;

import gr.solnomex.jaddatamaker.dataarray.VariableType;

import java.util.Arrays;
import java.util.List;

public enum FilterCompareOp {

  EQUALS("==") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      // Comparing raw bits rather than using == makes two NaN values compare equal, while 0.0 and
      // -0.0 compare unequal.
      if (featureType.representationType() == Double.class)
        return Double.doubleToLongBits(NumericalUtils.asNumeric(featureValue)) == Double.doubleToLongBits(NumericalUtils.asNumeric(filterValues.get(0)));
      else
        return featureValue.equals(filterValues.get(0));
    }
  },

  NOT_EQUAL("!=") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      // Bitwise inverse of EQUALS, so NaN compared with NaN yields false here.
      if (featureType.representationType() == Double.class)
        return Double.doubleToLongBits(NumericalUtils.asNumeric(featureValue)) != Double.doubleToLongBits(NumericalUtils.asNumeric(filterValues.get(0)));
      else
        return !(featureValue.equals(filterValues.get(0)));
    }
  },

  LESS("<") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      // A NaN feature value, which MISSING treats as absent, makes this and every other relational
      // or range comparison false.
      return NumericalUtils.asNumeric(featureValue) < NumericalUtils.asNumeric(filterValues.get(0));
    }
  },

  LESS_OR_EQUAL("<=") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      return NumericalUtils.asNumeric(featureValue) <= NumericalUtils.asNumeric(filterValues.get(0));
    }
  },

  GREATER(">") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      return NumericalUtils.asNumeric(featureValue) > NumericalUtils.asNumeric(filterValues.get(0));
    }
  },

  GREATER_OR_EQUAL(">=") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 2, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      return NumericalUtils.asNumeric(featureValue) >= NumericalUtils.asNumeric(filterValues.get(0));
    }
  },

  /**
   * filterValues.get(0) is the lower bound a and get(1) is the upper bound b; with a=1 and b=3,
   * x=3 passes because both ends are inclusive.
   */
  INSIDE_CLOSED_RANGE("a <= x <= b") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 3, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      var featureNumber = NumericalUtils.asNumeric(featureValue);
      return NumericalUtils.asNumeric(filterValues.get(0)) <= featureNumber && featureNumber <= NumericalUtils.asNumeric(filterValues.get(1));
    }
  },

  /**
   * For ordinary numbers this is the complement of INSIDE_CLOSED_RANGE: with a=1 and b=3, x=3 is
   * rejected and x=4 passes, while a NaN x fails both sides.
   */
  OUTSIDE_CLOSED_RANGE("x < a or b < x") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 3, filterValues);
      checkNumerical(this, feature, featureType, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      var featureNumber = NumericalUtils.asNumeric(featureValue);
      return featureNumber < NumericalUtils.asNumeric(filterValues.get(0)) || NumericalUtils.asNumeric(filterValues.get(1)) < featureNumber;
    }
  },

  /**
   * Takes no operands, since arity 1 is the feature alone; a numeric feature counts as missing
   * when it reads as NaN, and any other feature when its text is empty.
   */
  MISSING("missing") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 1, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      if (featureType.representationType() == Double.class)
        return Double.isNaN(NumericalUtils.asNumeric(featureValue));
      return featureValue.isEmpty();
    }
  },

  /**
   * Exact negation of MISSING, for both numeric and text features.
   */
  PRESENT("present") {
    @Override
    public void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
      checkArgumentCount(this, 1, filterValues);
    }

    @Override
    public boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues) {
      if (featureType.representationType() == Double.class)
        return !Double.isNaN(NumericalUtils.asNumeric(featureValue));
      return !featureValue.isEmpty();
    }
  };

  /**
   * The symbol that fromString matches and toString returns, for example "<=" for LESS_OR_EQUAL.
   */
  private final String value;

  FilterCompareOp(String value) {this.value = value;}

  /**
   * Matches op exactly and case-sensitively against each symbol rather than the constant name, so
   * "<" yields LESS while "LESS" throws unknownOperator.
   */
  public static FilterCompareOp fromString(String op) throws FilterArgumentException {
    return Arrays.stream(values())
      .filter(c -> c.value.equals(op))
      .findFirst()
      .orElseThrow(() -> FilterArgumentException.unknownOperator(op));
  }

  /**
   * In every constant the arity check runs first, so a count error is reported before
   * featureNotNumerical or operandNotNumerical.
   */
  public abstract void checkArguments(String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException;

  public abstract boolean evaluate(VariableType featureType, String featureValue, List<String> filterValues);

  private static void checkArgumentCount(FilterCompareOp op, int expected, List<String> actualValues) throws FilterArgumentException {
    // The feature itself counts as the first argument.
    var actual = 1 + actualValues.size();
    // LESS expects 2, so filterValues ["5"] gives actual 2 and passes, while [] gives 1 and fails;
    // MISSING and PRESENT expect no operands at all.
    if (expected != actual)
      throw FilterArgumentException.arityMismatch(op, expected, actual);
  }

  private static void checkNumerical(FilterCompareOp op, String feature, VariableType featureType, List<String> filterValues) throws FilterArgumentException {
    // The feature type is checked before the operands, so a text feature fails even when every
    // operand is numeric; only the first non-numeric operand is reported.
    if (featureType.representationType() != Double.class)
      throw FilterArgumentException.featureNotNumerical(op, feature, featureType);
    for (var filterValue : filterValues)
      if (!NumericalUtils.isNumeric(filterValue))
        throw FilterArgumentException.operandNotNumerical(op, filterValue);
  }

  /**
   * Returns the symbol, which is also the operator text that appears in exception messages and
   * payloads.
   */
  @Override
  public String toString() {
    return value;
  }
}
