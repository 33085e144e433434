/*
 * Helpers over arrays of text cells; missing cells are those NumericalUtils.isNaN flags.
 */
package com.fenrevel.lib.array.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StringArrayUtils {
    private StringArrayUtils() {
    }

    /**
     * How a set of distinct labels is coded: the two binary kinds ("0"/"1" and "0.0"/"1.0") or
     * any other labels.
     */
    public enum CategoricalValueType {
        BINARY_INT, BINARY_DOUBLE, OTHER
    }

    public static CategoricalValueType categoricalValueType(String[] distinct) {
        Set<String> present = new HashSet<>();
        for (String s : distinct) {
            if (!NumericalUtils.isNaN(s)) present.add(s.trim());
        }
        if (!present.isEmpty() && Set.of("0", "1").containsAll(present)) return CategoricalValueType.BINARY_INT;
        if (!present.isEmpty() && Set.of("0.0", "1.0").containsAll(present)) return CategoricalValueType.BINARY_DOUBLE;
        return CategoricalValueType.OTHER;
    }

    public static boolean isNumeric(String[] values) {
        return Arrays.stream(values).allMatch(NumericalUtils::isNumeric);
    }

    /**
     * True when every present value is numerically 0 or 1.
     */
    public static boolean isBinaryOrNaN(String[] values) {
        return Arrays.stream(values).filter(s -> !NumericalUtils.isNaN(s)).mapToDouble(NumericalUtils::asNumeric)
                .allMatch(d -> d == 0.0 || d == 1.0);
    }

    public static boolean isBinary(String[] values) {
        return Arrays.stream(values).mapToDouble(NumericalUtils::asNumeric).allMatch(d -> d == 0.0 || d == 1.0);
    }

    /**
     * True when no present value occurs more than max times.
     */
    public static boolean isMaxFrequencyAtMost(String[] values, int max) {
        Map<String, Integer> counts = new HashMap<>();
        for (String s : values) {
            if (!NumericalUtils.isNaN(s) && counts.merge(s, 1, Integer::sum) > max) return false;
        }
        return true;
    }

    public static int distinct(String[] values) {
        return (int) Arrays.stream(values).filter(s -> !NumericalUtils.isNaN(s)).distinct().count();
    }

    public static List<Integer> findIndices(String[] values, Set<String> wanted) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (wanted.contains(values[i])) result.add(i);
        }
        return result;
    }

    /**
     * The values at the given positions, in the order of the positions.
     */
    public static String[] project(String[] values, int[] indices) {
        String[] result = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = values[indices[i]];
        }
        return result;
    }

    public static boolean contains(String[] values, String value) {
        return values != null && Arrays.asList(values).contains(value);
    }
}
