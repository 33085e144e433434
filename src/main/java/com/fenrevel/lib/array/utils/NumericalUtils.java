/*
 * Reads numbers from text cells. A null, blank, "NaN" or "NA" cell is missing and reads as NaN;
 * text that is not a number also reads as NaN.
 */
package com.fenrevel.lib.array.utils;

public final class NumericalUtils {
    private NumericalUtils() {
    }

    public static boolean isNaN(String s) {
        return s == null || s.isBlank() || s.trim().equalsIgnoreCase("NaN") || s.trim().equalsIgnoreCase("NA");
    }

    public static double asNumeric(String s) {
        if (isNaN(s)) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * True for a missing cell or one that parses as a number.
     */
    public static boolean isNumeric(String s) {
        return isNaN(s) || !Double.isNaN(asNumeric(s));
    }
}
