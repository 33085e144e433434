/*
 * An immutable set of ints kept as a sorted array; Jackson writes it as that array.
 */
package gr.solnomex.lib.datavec.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class IntArraySet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] values;

    @JsonCreator
    public IntArraySet(int[] values) {
        // The stream builds a new array, so later changes to the caller's array do not reach the
        // set. Duplicates are dropped before sorting, so {3, 1, 3} is stored as [1, 3], and sets
        // built from the same ints in any order compare equal.
        this.values = Arrays.stream(values).distinct().sorted().toArray();
    }

    @JsonValue
    public int[] values() {
        // A copy, so callers cannot break the sorted order that contains depends on.
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(", ", "{", "}"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArraySet other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public static boolean contains(IntArraySet set, int value) {
        // binarySearch returns a negative insertion point for an absent value, so only a found
        // value gives a result of zero or more.
        return Arrays.binarySearch(set.values, value) >= 0;
    }
}
