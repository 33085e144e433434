/*
 * The name of a sample; two metadata objects are equal when their names are.
 */
package gr.solnomex.lib.datavec.sample;

import java.io.Serializable;
import java.util.Objects;

public class SampleMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public SampleMetaData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SampleMetaData other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
