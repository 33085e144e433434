/*
 * Maps each VariableType to the set of feature indices assigned to it. A spec is built from a
 * name-keyed index map, can be merged with another spec, and is queried per index or as one sorted
 * index array.
 */
package gr.solnomex.jaddatamaker.dataarray;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents the user defined types of some features.
 * Features are identified in {@link #type2Indices} by their index.
 *
 */
public record FeatureTypesSpec(Map<VariableType, Set<Integer>> type2Indices)
{

	public static FeatureTypesSpec empty()
	{
		return new FeatureTypesSpec(Map.of());
	}

	public static FeatureTypesSpec valueOf(Map<String, int[]> types)
	{
		// A null map gives the same empty spec as empty().
		if (types == null)
		{
			return new FeatureTypesSpec(Map.of());
		}
		else
		{
			LinkedHashMap<VariableType, Set<Integer>> map = new LinkedHashMap<>(types.size());
			for (Map.Entry<String, int[]> entry : types.entrySet())
			{
				map.put(VariableType.variableTypeFor(entry.getKey()), Arrays.stream(entry.getValue()).boxed().collect(Collectors.toSet()));
			}
			// Map.copyOf makes the result unmodifiable and drops insertion order, so iteration
			// order over types is unspecified.
			return new FeatureTypesSpec(Map.copyOf(map));
		}
	}

	public VariableType newTypeFor(int index)
	{
		// If an index is listed under more than one type, whichever type iteration reaches first
		// wins; null means no type claims it.
		for (Map.Entry<VariableType, Set<Integer>> entry : type2Indices.entrySet())
		{
			if (entry.getValue().contains(index))
			{
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Return a new {@link FeatureTypesSpec} whose indices per type are the union of the indices
	 * of this spec and the given spec.
	 *
	 */
	public FeatureTypesSpec union(final FeatureTypesSpec other)
	{
		// When one side is null or empty, the other spec is returned unchanged, without copying.
		if (other == null || other.isEmpty())
		{
			return this;
		}
		else if (this.isEmpty())
		{
			return other;
		}
		// other not empty
		// this not empty
		LinkedHashMap<VariableType, Set<Integer>> map = new LinkedHashMap<>();
		this.copyInto(map);
		// Sets are unioned per type, e.g. {CATEGORICAL:{1}} with {CATEGORICAL:{2}} gives
		// {CATEGORICAL:{1,2}}.
		other.copyInto(map);
		return new FeatureTypesSpec(Map.copyOf(map));
	}

	public int[] allIndicesSorted()
	{
		// Sized by the per-type counts, so an index under two types appears twice, e.g.
		// CATEGORICAL:{1,3} and CONTINUOUS:{1} give [1, 1, 3].
		int[] indices = new int[size()];
		int cnt = 0;
		for (VariableType ft : type2Indices.keySet())
		{
			for (Integer ind : type2Indices.get(ft))
			{
				indices[cnt++] = ind;
			}
		}
		Arrays.sort(indices);
		return indices;
	}

	private void copyInto(Map<VariableType, Set<Integer>> map)
	{
		for (Map.Entry<VariableType, Set<Integer>> entry : type2Indices.entrySet())
		{
			map.computeIfAbsent(entry.getKey(), x -> (new LinkedHashSet<>())).addAll(entry.getValue());
		}
	}

	public int size()
	{
		return type2Indices.values().stream().mapToInt(Set::size).sum();
	}

	public boolean isEmpty()
	{
		return type2Indices.values().stream().allMatch(Set::isEmpty);
	}
}
