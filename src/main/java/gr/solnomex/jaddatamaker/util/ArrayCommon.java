/*
 * Array and list helpers over strings and generic elements: concatenation, ordered set difference,
 * index-based selection, locating nulls, slicing int ranges and turning row lists into column
 * lists.
 */
package gr.solnomex.jaddatamaker.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class ArrayCommon {
    /**
     * a1's elements come first, then a2's, with duplicates kept.
     */
    public static String[] mergeArrays(String[] a1, String[] a2) {
        String[] merged = new String[a1.length + a2.length];
        System.arraycopy(a1, 0, merged, 0, a1.length);
        System.arraycopy(a2, 0, merged, a1.length, a2.length);
        return merged;
    }

    /**
     * Keeps a1's first-occurrence order and drops duplicates, e.g. [x, y, x, z] minus [z] gives
     * [x, y].
     */
    public static String[] diff(String[] a1, String[] a2) {
        LinkedHashSet<String> s1 = new LinkedHashSet<>(Arrays.asList(a1));
        LinkedHashSet<String> s2 = new LinkedHashSet<>(Arrays.asList(a2));
        s1.removeAll(s2);
        return s1.toArray(String[]::new);
    }

    /**
     * Output order follows ind, so indices may repeat or appear out of order; an index outside a
     * throws.
     */
    public static String[] project(String[] a, List<Integer> ind) {
        int n = ind.size();
        String[] projected = new String[n];
        for(int i=0; i<n; i++)
            projected[i] = a[ind.get(i)];
        return projected;
    }

    /**
     * Collects the positions whose element is null, e.g. [a, null, b, null] gives [1, 3].
     */
    public static <T> int[] nonNull(T[] array) {
        ArrayList<Integer> nnulls = new ArrayList<>();
        for(int i=0; i<array.length; i++)
            if(array[i] == null) nnulls.add(i);
        return nnulls.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * end is exclusive and must not be below start, e.g. start 2 and end 5 copy a[2], a[3] and
     * a[4].
     */
    public static int[] intProjectRange(int[] a, int start, int end) {
        int[] projected = new int[end-start];
        if (end - start >= 0) System.arraycopy(a, start, projected, 0, end - start);
        return projected;
    }

    /**
     * Rows become columns. The column count comes from the first row, so a shorter later row
     * throws and a longer one is cut off. An empty list gives an empty list.
     */
    public static ArrayList<String[]> transpose(ArrayList<String[]> array) {
        String[][] data = array.toArray(String[][]::new);
        int nvars = data.length == 0 ? 0 : data[0].length;
        int nsamples = data.length;
        String[][] copy = new String[nvars][nsamples];
        for (int i=0; i < nsamples; i++)
            for (int j=0; j < nvars; j++)
                copy[j][i] = data[i][j];
        return new ArrayList<>(Arrays.asList(copy));
    }

    /**
     * Same transpose for nested lists, building new lists; the column count is again taken from
     * the first row.
     */
    public static <T> List<List<T>> transpose(List<List<T>> matrix) {
        final int rowCount = matrix.size();
        final int colCount = rowCount == 0 ? 0 : matrix.get(0).size();
        final var result = new ArrayList<List<T>>(colCount);

        for (int col = 0; col < colCount; col++) {
            final var resultRow = new ArrayList<T>(rowCount);

            for (var row : matrix)
                resultRow.add(row.get(col));

            result.add(resultRow);
        }
        return result;
    }
}
