/*
 * What a Python model script is asked to do.
 */
package gr.solnomex.lib.models.python.enums;

public enum TaskType {
    PREDICT("predict");

    private final String value;

    TaskType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
