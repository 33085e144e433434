/*
 * Stateless DataStats with one shared instance that reports no missing values, counts as
 * numerically positive and returns no JSON content. Every NullStats is equal to every other and
 * hashes to 0.
 */
package gr.solnomex.lib.datavec.stats;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class NullStats extends DataStats {

    public static final NullStats INSTANCE = new NullStats();

    /**
     * Private, so INSTANCE is the only object this class creates.
     */
    private NullStats() {
    }

    @Override
    public String toJsonString() {
        return "";
    }

    @JsonIgnore
    @Override
    public boolean hasMissingValues() {
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isNumericPositive() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NullStats;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[]";
    }
}
