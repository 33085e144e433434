/*
 * Computes, once at construction, the permutation of indices that puts a given array in ascending
 * order, then applies that permutation to the same array or to parallel arrays of any primitive or
 * object type. The constructor fills a boxed index array with 0..n-1 and sorts it with a
 * comparator that looks up the referenced values, so idx[k] is the original position of the k-th
 * smallest value. getOrder exposes the permutation, while sortAscending and sortDescending rewrite
 * an array in place by gathering its elements through idx, forwards or backwards. The permutation
 * never changes after construction, so one Sorter reorders several aligned columns identically.
 */
package gr.solnomex.lib.datavec.util;

import java.util.Arrays;
import java.util.Comparator;

public class Sorter {

    /**
     * Holds original positions in ascending value order; it is boxed because Arrays.sort with a
     * Comparator needs an object array.
     */
    private final Integer[] idx;

    public Sorter(boolean[] values) {
        // Boolean.compare places false before true, so the ascending order lists all false
        // positions first.
        this((o1, o2) -> Boolean.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(char[] values) {
        this((o1, o2) -> Character.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(byte[] values) {
        this((o1, o2) -> Byte.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(short[] values) {
        this((o1, o2) -> Short.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(int[] values) {
        this((o1, o2) -> Integer.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(long[] values) {
        this((o1, o2) -> Long.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(float[] values) {
        // Float.compare and Double.compare order NaN after every other value and -0.0 before 0.0,
        // unlike the < operator.
        this((o1, o2) -> Float.compare(values[o1], values[o2]), values.length);
    }

    public Sorter(double[] values) {
        this((o1, o2) -> Double.compare(values[o1], values[o2]), values.length);
    }

    /**
     * The array is a raw Comparable array; a null element makes compareTo throw a
     * NullPointerException during sorting.
     */
    public Sorter(Comparable[] values) {
        this((o1, o2) -> values[o1].compareTo(values[o2]), values.length);
    }

    /**
     * Every typed constructor funnels here. The comparator receives indices, not values, and
     * numvalues must not exceed the length of the array the comparator reads.
     */
    public Sorter(Comparator<Integer> c, int numvalues) {
        idx = new Integer[numvalues];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        // Arrays.sort on objects is stable, so equal values keep their original relative order:
        // for {30, 10, 30} idx becomes {1, 0, 2}.
        Arrays.sort(idx, c);
    }

    /**
     * Unboxes the permutation into a fresh int array, so callers cannot alter idx through the
     * result.
     */
    public int[] getOrder() {
        int[] order = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            order[i] = idx[i];
        }
        return order;
    }

    /**
     * Gathers values[idx[i]] into a temporary array before copying back, because writing in place
     * would overwrite elements still to be read. Example: a Sorter built from {30, 10, 20} has idx
     * {1, 2, 0} and turns {30, 10, 20} into {10, 20, 30}, or a parallel {a, b, c} into {b, c, a}.
     * The array must hold at least idx.length elements; any extra tail is left untouched.
     */
    public void sortAscending(boolean[] values) {
        boolean[] tmp = new boolean[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(char[] values) {
        char[] tmp = new char[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(byte[] values) {
        byte[] tmp = new byte[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(short[] values) {
        short[] tmp = new short[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(int[] values) {
        int[] tmp = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(long[] values) {
        long[] tmp = new long[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(float[] values) {
        float[] tmp = new float[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(double[] values) {
        double[] tmp = new double[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortAscending(Object[] values) {
        Object[] tmp = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            tmp[i] = values[idx[i]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    /**
     * Reads idx from its end, so the result is the exact reverse of the ascending one: {30, 10,
     * 20} becomes {30, 20, 10}, and equal values appear in reverse original order.
     */
    public void sortDescending(boolean[] values) {
        boolean[] tmp = new boolean[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(char[] values) {
        char[] tmp = new char[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(byte[] values) {
        byte[] tmp = new byte[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(short[] values) {
        short[] tmp = new short[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(int[] values) {
        int[] tmp = new int[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(long[] values) {
        long[] tmp = new long[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(float[] values) {
        float[] tmp = new float[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    public void sortDescending(double[] values) {
        double[] tmp = new double[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }

    /**
     * Object arrays are reordered by reference; the elements themselves are not copied.
     */
    public void sortDescending(Object[] values) {
        Object[] tmp = new Object[idx.length];
        for (int i = 0, j = idx.length - 1; i < idx.length; ++i, --j) {
            tmp[i] = values[idx[j]];
        }
        System.arraycopy(tmp, 0, values, 0, tmp.length);
    }
}
