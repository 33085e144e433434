/*
 * Static helpers that build inclusive integer ranges, gather array elements by index, and draw
 * random indices. Some ranges are filled into arrays or ArrayLists. Others are lazy AbstractList
 * views that compute each element on get and store nothing. The subArray and getSubset methods
 * copy chosen positions into a new array or into one the caller supplies. The resample, randsample
 * and randPerm methods draw from a SplittableRandom that is created fresh, seeded, or passed in,
 * so a caller can share one generator across calls and get reproducible sequences.
 */
package gr.solnomex.lib.datavec.util;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

public final class Indexing {

    private Indexing() {
    }

    public static int[] rangeArray(int start, int end) {
        // Both ends are inclusive, so rangeArray(2, 4) gives {2, 3, 4}. When end < start - 1 the
        // size is negative and is clamped to an empty array.
        int size = end - start + 1;
        int[] result = new int[size < 0 ? 0 : size];
        for (int i = 0; i < result.length; i++) {
            result[i] = start + i;
        }
        return result;
    }

    public static List<Integer> rangeList(final int start, final int end) {
        // Nothing is stored: each get recomputes start + index and rejects any value outside
        // [start, end] with IndexOutOfBoundsException. The view is read-only because set is not
        // overridden.
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                int ret = start + index;
                if (ret > end || ret < start) {
                    throw new IndexOutOfBoundsException();
                }
                return start + index;
            }

            @Override
            public int size() {
                return end - start + 1;
            }
        };
    }

    public static ArrayList<Integer> rangeArrayList(int start, int end) {
        // The values are boxed and stored, unlike rangeList. The capacity end - start + 1 must not
        // be negative, so end >= start - 1 is required or ArrayList throws
        // IllegalArgumentException.
        ArrayList<Integer> list = new ArrayList<>(end - start + 1);
        for (int i = start; i <= end; i++) {
            list.add(i);
        }
        return list;
    }

    public static List<Integer> rangeList(final int start, final int end, final int step) {
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                int ret = start + index * step;
                if (ret > end || ret < start) {
                    throw new IndexOutOfBoundsException();
                }
                return ret;
            }

            @Override
            public int size() {
                // Counts how many steps fit in the inclusive span. Start 0, end 10, step 3 gives
                // ceil(11 / 3.0) = 4 elements: 0, 3, 6, 9. Math.max keeps an empty range at size
                // 0.
                return (int) Math.max(0., Math.ceil((double) (end - start + 1) / step));
            }
        };
    }

    public static List<Double> rangeList(final int start, final int end, final double step) {
        return new AbstractList<Double>() {
            @Override
            public Double get(int index) {
                double ret = start + index * step;
                if (ret > end || ret < start) {
                    throw new IndexOutOfBoundsException();
                }
                return ret;
            }

            @Override
            public int size() {
                // Start 0, end 1, step 0.5 gives floor(1 / 0.5) + 1 = 3 elements: 0, 0.5, 1.
                return (int) Math.max(0., Math.floor((end - start) / step) + 1);
            }
        };
    }

    public static double[] subArray(double[] oldarray, int[] indices) {
        double[] newarray = new double[indices.length];
        int i = 0;
        // Indices may repeat or come in any order, and the result follows them: {2, 0, 2} on {a,
        // b, c} gives {c, a, c}. An index outside oldarray throws ArrayIndexOutOfBoundsException.
        for (int index : indices) {
            newarray[i++] = oldarray[index];
        }
        return newarray;
    }


    public static int[] subArray(int[] oldarray, int[] indices) {
        int[] newarray = new int[indices.length];
        int i = 0;
        for (int index : indices) {
            newarray[i++] = oldarray[index];
        }
        return newarray;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] subArray(T[] oldarray, int[] indices) {
        // The array is created with the runtime component type of oldarray, so a String[] input
        // yields a real String[] and the unchecked cast holds.
        T[] newarray = (T[]) Array.newInstance(oldarray.getClass().getComponentType(), indices.length);
        int i = 0;
        for (int index : indices) {
            newarray[i++] = oldarray[index];
        }
        return newarray;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] subArray(T[] oldarray, List<Integer> indices) {
        T[] newarray = (T[]) Array.newInstance(oldarray.getClass().getComponentType(), indices.size());
        int i = 0;
        for (int index : indices) {
            newarray[i++] = oldarray[index];
        }
        return newarray;
    }

    /**
     * Writes into the caller's newarray instead of allocating one. It must hold at least
     * indices.size() elements, and later slots keep their old contents.
     */
    public static <T> T[] subArray(T[] oldarray, T[] newarray, List<Integer> indices) {
        int i = 0;
        for (int index : indices) {
            newarray[i++] = oldarray[index];
        }
        return newarray;
    }

    /**
     * Fills newarray[0..rows.size()-1][0..cols.size()-1] with the chosen block, so newarray must
     * already be at least that large.
     */
    public static <T> T[][] subArray(T[][] oldarray, T[][] newarray, List<Integer> rows, List<Integer> cols) {
        int i = 0;
        for (int r : rows) {
            int j = 0;
            for (int c : cols) {
                newarray[i][j] = oldarray[r][c];
                j++;
            }
            i++;
        }
        return newarray;
    }

    /**
     * Draws n values uniformly with replacement. With an empty values array and n > 0, nextInt(0)
     * throws IllegalArgumentException; with n = 0 the result is an empty array.
     */
    public static int[] resample(int[] values, int n) {
        SplittableRandom r = new SplittableRandom();
        int[] result = new int[n];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[r.nextInt(values.length)];
        }
        return result;
    }

    public static int[] resample(int[] values, int n, long seed) {
        SplittableRandom r = new SplittableRandom(seed);
        int[] result = new int[n];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[r.nextInt(values.length)];
        }
        return result;
    }

    public static int[] resample(int[] values, int n, SplittableRandom r) {
        int[] result = new int[n];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[r.nextInt(values.length)];
        }
        return result;
    }

    /**
     * Fills only result[0..n-1], so one buffer can be reused across calls; result needs length at
     * least n.
     */
    public static int[] resample(int[] values, int[] result, int n, SplittableRandom r) {
        for (int i = 0; i < n; i++) {
            result[i] = values[r.nextInt(values.length)];
        }
        return result;
    }

    public static int[] randsample(int min, int max, int n, int[] result, SplittableRandom r) {
        for (int i = 0; i < n; i++) {
            // The origin min is included and the bound max is excluded, so min = 1, max = 4 yields
            // values among 1, 2, 3. It throws when min >= max.
            result[i] = r.nextInt(min,max);
        }
        return result;
    }

    /**
     * Partial Fisher–Yates shuffle that modifies and returns the caller's array. Step i swaps slot
     * i with a uniform slot in [i, length), so after n steps the first n slots hold a uniform
     * sample without replacement. For {10, 20, 30} with a first draw of 2, step 0 gives {30, 20,
     * 10}. n must not exceed values.length, because nextInt needs a positive bound.
     */
    private static int[] randPerm_inner(int[] values, int n, SplittableRandom r) {
        // Arrays of length 0 or 1 come back unchanged and use no random numbers.
        if (values.length <= 1) {
            return values;
        }
        for (int i = 0; i < n; i++) {
            int j = r.nextInt(values.length - i) + i;
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
        return values;
    }

    public static int[] randPerm(int[] values) {
        return randPerm_inner(values, values.length, new SplittableRandom());
    }

    public static int[] randPerm(int[] values, SplittableRandom r) {
        return randPerm_inner(values, values.length, r);
    }

    public static int[] randPerm(int[] values, int n) {
        return randPerm_inner(values, n, new SplittableRandom());
    }

    public static int[] randPerm(int[] values, int n, long seed) {
        return randPerm_inner(values, n, new SplittableRandom(seed));
    }

    public static int[] randPerm(int[] values, int n, SplittableRandom r) {
        return randPerm_inner(values, n, r);
    }

    public static List<Integer> asIntegerList(final int[] values){
        // Read-only live view that boxes on each get, so later writes to values show through.
        return new AbstractList<Integer>(){
            @Override
            public Integer get(int index) {
                return values[index];
            }
            @Override
            public int size() {
                return values.length;
            }
        };
    }

    public static int[] asIntArray(List<Integer> values){
       return values.stream().mapToInt(i -> i).toArray();
    }

    public static double[] getSubset(double[] x, int[] indices) {
        double[] result = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            result[i] = x[indices[i]];
        }
        return result;
    }

    public static double[] getSubset(double[] x, int[] indices, int start, int end) {
        // Reads the window indices[start..end], both ends inclusive: start 2, end 4 returns
        // x[indices[2]], x[indices[3]], x[indices[4]].
        double[] result = new double[end - start + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = x[indices[i + start]];
        }
        return result;
    }

    public static double[] getSubset(double[] x, int start, int end) {
        // Copies the contiguous block x[start..end], both ends inclusive, so start 3, end 5 gives
        // three elements.
        double[] result = new double[end - start + 1];
        if(result.length >= 0) System.arraycopy(x, 0 + start, result, 0, result.length);
        return result;
    }
}
