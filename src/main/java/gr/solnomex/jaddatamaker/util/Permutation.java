/*
 * Records where each element of one list lands in another and replays that move on lists or arrays
 * of the same length. toGetFromTo maps each original position to its target position, or to -1
 * when the target lacks the element. applyTo then puts each kept element at its new index: dropped
 * elements vanish, and target positions nothing maps to stay null. For example, original [a, b, c]
 * and target [c, a] give indices [1, -1, 0], and applyTo on [x, y, z] gives [z, x].
 */
package gr.solnomex.jaddatamaker.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class Permutation {

    /**
     * For each old position, its index in the result, or -1 when the element is dropped.
     */
    private final int[] newIndices;
    private final int newLength;
    private final int oldLength;

    // Used invariant: None of newIndices belongs to [0..newLength-1] more than once
    public static <T> Permutation toGetFromTo(List<T> original, List<T> target) {
        final int m = original.size();
        final int n = target.size();
        final HashMap<T,Integer> map = new HashMap<> (n);
        for (int i = 0 ; i < n ; i++) {
            // put returns the previous mapping, so a non-null result means the target holds a
            // duplicate.
            if (map.put(target.get(i), i) != null) {
                throw new IllegalArgumentException("reference list must contain unique elements");
            }
        }
        final int[] newIndices = new int[m];
        // Locate every original element in the target list
        for (int j = 0 ; j < m ; j++) {
            final Integer newIndex = map.get(original.get(j));
            if (newIndex == null) {
                // Absent elements will be removed
                newIndices[j] = -1;
            } else {
                newIndices[j] = newIndex;
            }
        }
        return new Permutation(newIndices, m, n);
    }

    public static <T> Permutation toGetFromTo(T[] original, T[] target) {
        return toGetFromTo(Arrays.asList(original), Arrays.asList(target));
    }

    private Permutation(int[] newIndices, int oldLength, int newLength) {
        this.newIndices = newIndices;
        this.newLength = newLength;
        this.oldLength = oldLength;
    }

    public <T> List<T> applyTo(List<T> list) {
        if (list.size() != oldLength) {
            throw new IllegalArgumentException("This permutation applies to lists of length " + oldLength + " only");
        }
        // Filled with nulls first so set can reach any position up to newLength - 1.
        final ArrayList<T> result = new ArrayList<>(Collections.nCopies(newLength, null));
        for (int i = 0 ; i < oldLength ; i++) {
            if (0 <= newIndices[i]) {
                result.set(newIndices[i], list.get(i));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] applyTo(T[] array) {
        if (array.length != oldLength) {
            throw new IllegalArgumentException("This permutation applies to arrays of length " + oldLength + " only");
        }
        T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), newLength);
        for (int i = 0 ; i < oldLength ; i++) {
            if (0 <= newIndices[i]) {
                result[newIndices[i]] = array[i];
            }
        }
        return result;
    }
}
