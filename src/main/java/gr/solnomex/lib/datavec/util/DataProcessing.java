/*
 * Helpers for normalised values and missing data.
 */
package gr.solnomex.lib.datavec.util;

import gr.solnomex.lib.datavec.variable.Variable;

public final class DataProcessing {
    private DataProcessing() {
    }

    /**
     * Reverses (value - mean) / std.
     */
    public static double denormalize(double value, double mean, double std) {
        return value * std + mean;
    }

    public static boolean hasMissingValues(Variable v) {
        for (double d : v.getData()) {
            if (Double.isNaN(d)) return true;
        }
        return false;
    }
}
