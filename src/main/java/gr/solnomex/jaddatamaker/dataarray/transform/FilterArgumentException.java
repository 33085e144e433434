/*
 * Builds checked exceptions for rejected filter definitions. Each one pairs a readable message
 * with a fixed machine code and a payload map that holds the offending values. The constructor is
 * private, so the static factories are the only way to create one. Callers can read code() and
 * payload() to report the error without parsing the message.
 */
package gr.solnomex.jaddatamaker.dataarray.transform;

import gr.solnomex.jaddatamaker.dataarray.VariableType;

import java.util.Map;
import java.util.Objects;

public final class FilterArgumentException extends Exception {
  /**
   * These fixed codes are what code() returns; UNKNOWN_OPERATOR is shared by comparison-operator
   * and logical-operator parsing.
   */
  private static final String UNKNOWN_FEATURE = "UnknownFeature";
  private static final String VALUE_NOT_FOUND = "ValueNotFound";
  private static final String UNKNOWN_OPERATOR = "UnknownOperator";
  private static final String ARITY_MISMATCH = "ArityMismatch";
  private static final String FEATURE_NOT_NUMERICAL = "FeatureNotNumerical";
  private static final String OPERAND_NOT_NUMERICAL = "OperandNotNumerical";

  private final String code;
  private final Map<String, Object> payload;

  /**
   * Payload values go through Map.of, which throws NullPointerException on a null feature or
   * value, so both arguments must be non-null.
   */
  public static FilterArgumentException unknownValue(String feature, String value) {
    return new FilterArgumentException(String.format("Value: %s not found in feature %s", value, feature), VALUE_NOT_FOUND, Map.of("feature", feature, "value", value));
  }

  public static FilterArgumentException unknownFeature(String feature) {
    return new FilterArgumentException(String.format("Unknown feature: %s", feature), UNKNOWN_FEATURE, Map.of("feature", feature));
  }

  public static FilterArgumentException unknownOperator(String operator) {
    return new FilterArgumentException(String.format("Unknown operator: %s", operator), UNKNOWN_OPERATOR, Map.of("operator", operator));
  }

  /**
   * Both counts include the feature itself as an argument, so a binary operator given one filter
   * value reports actual as 2.
   */
  public static FilterArgumentException arityMismatch(FilterCompareOp operator, int expected, int actual) {
    return new FilterArgumentException(
      String.format("Arity mismatch. Operator %s expected %d arguments, but got %d", operator, expected, actual),
      ARITY_MISMATCH,
      Map.of("operator", operator.toString(), "expected", expected, "actual", actual)
    );
  }

  public static FilterArgumentException featureNotNumerical(FilterCompareOp operator, String feature, VariableType actual) {
    return new FilterArgumentException(
      String.format("Feature type mismatch. Operator %s expected feature '%s' to be numeric, but it has type %s", operator, feature, actual),
      FEATURE_NOT_NUMERICAL,
      Map.of("operator", operator.toString(), "feature", feature, "type", actual.toString())
    );
  }

  public static FilterArgumentException operandNotNumerical(FilterCompareOp operator, String operand) {
    return new FilterArgumentException(
      String.format("Operand type mismatch. Operator %s expected operand '%s' to be numeric", operator, operand),
      OPERAND_NOT_NUMERICAL,
      Map.of("operator", operator.toString(), "operand", operand)
    );
  }

  /**
   * Map.copyOf gives an unmodifiable copy and lets the wildcard-typed payload be stored as
   * Map<String, Object>; code must be non-null.
   */
  private FilterArgumentException(String message, String code, Map<String, ?> payload) {
    super(message);
    this.code = Objects.requireNonNull(code);
    this.payload = Map.copyOf(payload);
  }

  public String code() {
    return code;
  }

  /**
   * The returned map is unmodifiable, so callers cannot change the stored payload.
   */
  public Map<String, Object> payload() {
    return payload;
  }
}
