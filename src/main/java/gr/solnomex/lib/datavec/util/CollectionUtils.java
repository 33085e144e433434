/*
 * Helpers over collections.
 */
package gr.solnomex.lib.datavec.util;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * The values in the collection's iteration order.
     */
    public static int[] toIntArray(Collection<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }
}
