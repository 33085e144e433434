/*
 * Equality of doubles in which NaN equals NaN.
 */
package gr.solnomex.lib.common.util;

import java.util.Arrays;

public final class CommonDoubles {
    private CommonDoubles() {
    }

    public static boolean equals(double a, double b) {
        return Double.compare(a, b) == 0 || a == b;
    }

    public static boolean equals(double[] a, double[] b) {
        return Arrays.equals(a, b);
    }
}
