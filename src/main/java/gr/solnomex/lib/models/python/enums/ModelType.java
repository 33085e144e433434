/*
 * The kind of prediction a Python model gives: class probabilities, a value or a survival value.
 */
package gr.solnomex.lib.models.python.enums;

public enum ModelType {
    CLASSIFIER("classifier"),
    REGRESSOR("regressor"),
    SURVIVAL("survival");

    private final String value;

    ModelType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
