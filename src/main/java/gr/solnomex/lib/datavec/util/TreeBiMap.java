/*
 * Bidirectional map whose two backing maps are TreeMaps, so keys on both sides need a natural
 * ordering.
 */
package gr.solnomex.lib.datavec.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A BiMap backed by 2 TreeMaps
 */
@SuppressWarnings("unchecked")
public final class TreeBiMap<T1, T2> extends BiMap<T1, T2> {

    private static final long serialVersionUID = -5097691339431467854L;

    public TreeBiMap() {
        super(new TreeMap<>(), new TreeMap<>());
    }

    private TreeBiMap(Map<T1, T2> map, Map<T2, T1> invmap) {
        super(map, invmap);
    }

    @Override
    public BiMap<T2, T1> inverse() {
        // Hands the same two maps to the private constructor in swapped order.
        return new TreeBiMap<>(invmap, map);
    }
}
