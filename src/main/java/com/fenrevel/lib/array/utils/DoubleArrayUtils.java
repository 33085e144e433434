/*
 * Helpers over double arrays.
 */
package com.fenrevel.lib.array.utils;

import java.util.Arrays;

public final class DoubleArrayUtils {
    private DoubleArrayUtils() {
    }

    /**
     * True when every value is 0.0 or 1.0.
     */
    public static boolean isBinary(double[] data) {
        for (double d : data) {
            if (d != 0.0 && d != 1.0) return false;
        }
        return true;
    }

    /**
     * A copy without the NaN entries; null stays null.
     */
    public static double[] trimNaN(double[] data) {
        return data == null ? null : Arrays.stream(data).filter(d -> !Double.isNaN(d)).toArray();
    }
}
