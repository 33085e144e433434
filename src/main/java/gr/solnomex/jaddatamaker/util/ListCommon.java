/*
 * Generic list helpers for merging, converting to int arrays, checking uniqueness, splitting a
 * list into a random subset and its complement, and shuffling runs of same-group elements.
 * Randomness comes only as values in [0..bound) from a BoundedRandomIntGenerator.
 * randomSampleIndices gets sorted distinct indices from selectAtRandom and walks the list once.
 * shuffleGroupsInPlace finds each run and shuffles a subList view of it, so the caller's own list
 * is reordered.
 */
package gr.solnomex.jaddatamaker.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ListCommon {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListCommon.class);

    private ListCommon() {
    }

    public static <T> List<T> merge(List<T> l1, List<T> l2) {
        // Builds a new list holding all of l1 and then all of l2; neither input changes.
        ArrayList<T> merge = new ArrayList<>(l1.size() + l2.size());
        merge.addAll(l1);
        merge.addAll(l2);
        return merge;
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] arr = new int[list.size()];
        for(int i = 0 ; i < arr.length ; i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * Returns an element of arr not contained in vals, or null if there is none. It uses O(N + M) temporary extra space
     */
    public static <T> T findNotContainedValue(List<T> arr, List<T> vals) {
        HashSet<T> valSet = new HashSet<>(vals);
        HashSet<T> arrSet = new HashSet<>(arr);
        // The loop runs over a set, so when several values qualify, the one returned follows hash
        // order, not list order.
        for (T v : arrSet) {
            if (!valSet.contains(v)) {
                return v;
            }
        }
        return null;
    }

    public static <T> boolean containsUniqueValues(List<T> elements) {
        final HashSet<Object> set = new HashSet<>(elements.size());

        for (T e : elements) {
            // add returns false for an element already present by equals and hashCode, so the scan
            // stops at the first duplicate.
            if (!set.add(e)) {
                return false;
            }
        }
        return true;
    }

    public static <T> ImmutablePair<List<T>,List<T>> randomSampleIndices(List<T> list, double perc, SplittableRandom rng) {
        // The method reference adapts SplittableRandom.nextInt(int) to the generator interface.
        return randomSampleIndices(list, perc, rng::nextInt);
    }

    public static <T> ImmutablePair<List<T>,List<T>> randomSampleIndices(List<T> list, double perc, BoundedRandomIntGenerator rng) {
        int n = list.size();
        // Group 1 gets round(perc * n) elements: n = 10 and perc = 0.25 round 2.5 up to 3, leaving
        // 7 for group 2. A perc whose count falls outside [0..n] throws IllegalArgumentException.
        int[] group1Indices = selectAtRandom(rng, (int) Math.round(perc * n), n);
        ArrayList<T> group1 = new ArrayList<>(group1Indices.length);
        ArrayList<T> group2 = new ArrayList<>(n - group1Indices.length);
        // Return the result in the same order as the input
        for (int i = 0, j = 0; i < n; i++) {
            // group1Indices is ascending, so one pointer j is enough to tell chosen positions from
            // the rest.
            if ((j < group1Indices.length) && (i == group1Indices[j])) {
                group1.add(list.get(i));
                j++;
            } else {
                group2.add(list.get(i));
            }
        }
        return new ImmutablePair<>(group1, group2);
    }

    // Return 'count' distinct indices from [0..n-1] as an array in ascending order
    private static int[] selectAtRandom(BoundedRandomIntGenerator rng, int count, int n) {
        if (count < 0 || n < count) {
            throw new IllegalArgumentException("count must belong to [0..n]. Was: " + count + ", " + n);
        }
        if (count == 0) {
            return new int[] {};
        }
        final int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        if (count == n) {
            return all;
        }
        final int[] selected = new int[count];
        // Repeatedly pick one of the still unselected indices at random
        for (int i = 0; i < count; i++) {
            // Slots 0..n-i-1 of all always hold the indices not yet picked, and copying the last
            // of them over the picked slot keeps that true. With n = 5, a first draw of 1 selects
            // 1 and leaves {0, 4, 2, 3} for the next draw.
            final int next = rng.nextInt(n - i);
            selected[i] = all[next];
            all[next] = all[n - i - 1]; // Replace the selected index with an unselected index
        }
        // Sorting gives the ascending order that the caller's single-pass walk needs.
        Arrays.sort(selected);
        return selected;
    }

    /**
     * Shuffles the list in place in batches according to grouper: runs of consecutive elements
     * with equal group are shuffled among themselves, using the Fisher-Yates shuffle.
     */
    public static <T,U> void shuffleGroupsInPlace(List<T> list, Function<T, U> grouper, BoundedRandomIntGenerator rng) {
        for (int start = 0, n = list.size() ; start < n ; ) {
            final U group = grouper.apply(list.get(start));
            int end = start + 1;
            // Only consecutive elements join a run, so equal groups split by another group are
            // shuffled separately.
            for (; end < n && grouper.apply(list.get(end)).equals(group) ; end++) {}
            LOGGER.info("shuffling [{}..{}]", start, end);
            shuffleListInPlace(list.subList(start, end), rng);
            start = end;
        }
    }

    // Shuffle 'list' in place using the given BoundedRandomIntGenerator to generate indices in [0..i)
    private static <T> void shuffleListInPlace(List<T> list, BoundedRandomIntGenerator rng) {
        // Walks i down from size to 2, swapping a uniform index in [0..i) into slot i - 1. Lists
        // of size 0 or 1 are left as they are.
        for (int i = list.size(); 1 < i; i--) {
            final int index = rng.nextInt(i); // In [0..i)
            swap(list, index, i - 1); // Throws if out of bounds
        }
    }

    private static <T> void swap(List<T> list, int indexA, int indexB) {
        final T tmp = list.get(indexA);
        list.set(indexA, list.get(indexB));
        list.set(indexB, tmp);
    }
}
