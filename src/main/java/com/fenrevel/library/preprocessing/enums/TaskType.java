/*
 * What a Python preprocessing script is asked to do: fit a preprocessor or apply a fitted one.
 */
package com.fenrevel.library.preprocessing.enums;

public enum TaskType {
    FIT("fit"),
    TRANSFORM("transform");

    private final String value;

    TaskType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
