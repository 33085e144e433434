/*
 * A list of positions into the samples or the variables (T) of a dataset.
 */
package gr.solnomex.lib.datavec.dataset.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Indices<T> implements Iterable<Integer> {
    private final int[] indices;

    public Indices(int[] indices) {
        this.indices = indices;
    }

    public Indices(List<Integer> indices) {
        this(indices.stream().mapToInt(Integer::intValue).toArray());
    }

    public int size() {
        return indices.length;
    }

    @Override
    public Iterator<Integer> iterator() {
        return Arrays.stream(indices).iterator();
    }
}
