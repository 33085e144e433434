/*
 * Wraps a string-keyed map of component parameters, built through a chained Builder or left empty.
 */
package gr.solnomex.lib.common.params;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Map that holds parameters about the available pipeline components.
 *
 */
public class ConfParams {
	/**
	 * Jackson reads and writes it under the key map, so the JSON nests the parameters inside a map
	 * object.
	 */
	@JsonProperty
	private final Map<String, Object> map;

	@JsonCreator
	public ConfParams(@JsonProperty("map") Map<String,Object> map) {
		// Keeps the given map itself, not a copy, so later changes to it show through lookup; a
		// null map makes lookup throw NullPointerException.
		this.map = map;
	}

	public Object lookup(String key) {
		return this.map.get(key);
	}

	public static ConfParams empty() {
		return new ConfParams(new HashMap<>());
	}

	/**
	 * Use the builder to create, configure and build a ConfParams instance.
	 *
	 */
	public static class Builder {
		private final Map<String, Object> params;

		public Builder() {
			params = new HashMap<>();
		}

		/**
		 * Adds a new pair into the ConfParams's Map.
		 * @param key the key of the parameter.
		 * @param val the val, it's type is Object, because in general we assume there is no strict mapping between values. 
		 * A value String "8" could be mapped to the Integer "8".
		 *
		 * @return this builder instance, to be used for chaining.
		 */
		public Builder add(String key, Object val) {
			this.params.put(key, val);
			return this;
		}

		public ConfParams build() {
			// Hands over the builder's own map, so add calls after build still change the built
			// instance.
			return new ConfParams(this.params);
		}
	}

	/**
	 * Obtain a builder instance to build a ConfParams.
	 * 
	 * @return A builder instance with empty params.
	 */
	public static Builder builder() {
		return new Builder();
	}
}
