/*
 * Helpers that find, pick and convert array elements.
 */
package gr.solnomex.lib.datavec.util;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * The position in values of each name in names, in the order of names. A name that values
     * does not hold throws IllegalArgumentException.
     */
    public static int[] indicesOf(String[] names, String[] values) {
        List<String> list = Arrays.asList(values);
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = list.indexOf(names[i]);
            if (result[i] < 0) {
                throw new IllegalArgumentException("Variable '" + names[i] + "' not found");
            }
        }
        return result;
    }

    public static String[] project(String[] values, int[] indices) {
        String[] result = new String[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = values[indices[i]];
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> values) {
        return CollectionUtils.toIntArray(values);
    }
}
