/*
 * A map that can also be read from value to key: two backing maps kept in step, one per
 * direction. Jackson reads it as a TreeBiMap.
 */
package gr.solnomex.lib.datavec.util;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@JsonDeserialize(as = TreeBiMap.class)
public abstract class BiMap<T1, T2> extends AbstractMap<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Map<T1, T2> map;
    protected final Map<T2, T1> invmap;

    protected BiMap(Map<T1, T2> map, Map<T2, T1> invmap) {
        this.map = map;
        this.invmap = invmap;
    }

    /**
     * The same pairs read the other way; it shares the backing maps.
     */
    public abstract BiMap<T2, T1> inverse();

    public static <T1, T2> BiMap<T1, T2> fromMap(Map<T1, T2> source) {
        BiMap<T1, T2> result = new TreeBiMap<>();
        result.putAll(source);
        return result;
    }

    @Override
    public T2 get(Object key) {
        return map.get(key);
    }

    public T1 inverseGet(Object value) {
        return invmap.get(value);
    }

    /**
     * Replaces any pair that held the key or the value.
     */
    @Override
    public T2 put(T1 key, T2 value) {
        T2 old = map.put(key, value);
        if (old != null) invmap.remove(old);
        T1 oldKey = invmap.put(value, key);
        if (oldKey != null && !oldKey.equals(key)) map.remove(oldKey);
        return old;
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Collection<T2> values() {
        return map.values();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<T1, T2>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }
}
