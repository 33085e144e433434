/*
 * Shared string constants for the row definition, one general and one used by transformations.
 */
package gr.solnomex.jaddatamaker.util;

public class Defaults {
    public static final String ROW_DEFINITION = "sample names";
    public static final String TRANSFORM_ROW_DEFINITION = "sample";
}
