/*
 * Immutable description of a variable: its name, value map, number of values and, for derived
 * variables, the name of the variable it came from. Ordinary metadata is built with the public
 * constructor and derived metadata with generatedVariable, while JSON reading goes through the
 * annotated private constructor. Equality and hashing use only the name and the map.
 */
package gr.solnomex.lib.datavec.variable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.variable.util.ValueMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * This class represents metadata that any type of {@link Variable} can hold. It
 * does not contain any numeric values but can be used as information for these
 * values.
 */
public final class VariableMetaData implements Serializable {

    private static final long serialVersionUID = 2268883307762617471L;
    @JsonProperty("name")
    protected final String name;
    @JsonProperty("map")
    protected final ValueMap map;
    /**
     * The public constructor and generatedVariable copy this from map.getNumValues(); JSON input
     * supplies it directly.
     */
    @JsonProperty("numvalues")
    protected final int numvalues;
    //If not null, then this is a generated variable from already existing parent variable.
    @JsonProperty("parent")
    private final String parent;

    @JsonCreator
    private VariableMetaData(
            @JsonProperty("name") String name,
            @JsonProperty("map") ValueMap map,
            @JsonProperty("numvalues") int numvalues,
            @JsonProperty("parent") String parent) {
        // Takes numvalues as given, without checking it against the map.
        this.name = name;
        this.map = map;
        this.numvalues = numvalues;
        this.parent = parent;

    }

    public VariableMetaData(String name, ValueMap map) {
        this.name = name;
        this.map = map;
        this.numvalues = map.getNumValues();
        this.parent = null;
    }

    public Optional<String> parentVariable() {
        return Optional.ofNullable(parent);
    }

    /**
     * For metadata from generatedVariable("a_0", m, "a") this returns "a"; for ordinary metadata
     * it returns the name itself.
     */
    public String parentOrName() {
        return Optional.ofNullable(parent).orElse(name);
    }

    public static VariableMetaData generatedVariable(String name, ValueMap map, String parent) {
        return new VariableMetaData(name, map, map.getNumValues(), parent);
    }

    @JsonIgnore
    public int getNumValues() {
        return numvalues;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public ValueMap getValueMap() {
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VariableMetaData other = (VariableMetaData) obj;
        // numvalues and parent are ignored, so generated metadata equals ordinary metadata with
        // the same name and map.
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return Objects.equals(this.map, other.map);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.name);
        hash = 37 * hash + Objects.hashCode(this.map);
        return hash;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.asList(name, numvalues, map);
    }
}
