/*
 * Summarizes an array of strings: its distinct present values, how often each occurs, the most
 * frequent one, and how many entries are missing, with the counting delegated to
 * DescriptiveStatisticsUtils. The fields are written to JSON under short property names. Binary
 * status, the numeric count and positivity are worked out from distinct and scounts on each call
 * rather than stored.
 */
package gr.solnomex.lib.datavec.stats;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenrevel.lib.array.utils.NumericalUtils;
import com.fenrevel.lib.array.utils.StringArrayUtils;
import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.mutable.MutableInt;

public final class CategoricalStats extends DataStats {

    /**
     * Position i here and position i of scounts describe the same value, since both are filled
     * from one counts map.
     */
    @JsonProperty("dist")
    private String[] distinct;

    @JsonProperty("scounts")
    private int[] scounts;

    @JsonProperty("mode")
    private String mode;

    @JsonProperty("missing")
    private int missing;

    /**
     * Leaves every field unset, for Jackson to fill from the annotated properties.
     */
    public CategoricalStats() {
    }

    public CategoricalStats(String[] data) {
        Map<String, MutableInt> counts = DescriptiveStatisticsUtils.countPresentValues(data);
        this.distinct = counts.keySet().toArray(new String[0]);
        this.missing = DescriptiveStatisticsUtils.countMissingValues(data);
        this.scounts = new int[counts.size()];
        int i = 0;
        int max = 0;
        String mode = "";
        // Strict > keeps the first entry reached among equal counts, so a=2, b=3, c=3 visited in
        // that order give mode b. With no present values, mode keeps its initial value.
        for (Map.Entry<String, MutableInt> e : counts.entrySet()) {
            int c = e.getValue().intValue();
            this.scounts[i] = c;
            if (c > max) {
                max = c;
                mode = e.getKey();
            }
            ++i;
        }
        this.mode = mode;
    }

    @Override
    public String toJsonString() throws JsonProcessingException {
        return Json.writeAsString(this);
    }

    @JsonIgnore
    @Override
    public boolean hasMissingValues() {
        return 0 < missing;
    }

    public int getMissing() {
        return missing;
    }

    @JsonIgnore
    @Override
    public boolean isBinaryKnown() {
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isBinary() {
        return StringArrayUtils.isBinary(distinct);
    }

    @Override
    public boolean isDistinctValueCountKnown() {
        return true;
    }

    @JsonIgnore
    @Override
    public int getDistinctValueCount() {
        return distinct.length;
    }

    @Override
    public boolean isNumericValueCountKnown() {
        return true;
    }

    @JsonIgnore
    @Override
    public int getNumericValueCount() {
        // Missing entries are counted as numeric, then each distinct value that parses as numeric
        // adds its occurrences. For example, distinct ["1", "x"], scounts [4, 2] and missing 3
        // give 7.
        int result = missing;
        for (int i = 0; i < distinct.length; i++) {
            if (NumericalUtils.isNumeric(distinct[i])) {
                result += scounts[i];
            }
        }
        return result;
    }

    @JsonIgnore
    @Override
    public boolean isNumericPositive() {
        // An empty distinct array yields true, and the first value that is non-numeric or not
        // above zero yields false.
        for (String s : distinct) {
            if (!NumericalUtils.isNumeric(s) || NumericalUtils.asNumeric(s) <= 0.0) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the internal array itself, so changes made by the caller alter this object.
     */
    public String[] getDistinct() {
        return distinct;
    }

    @JsonIgnore
    public String[] getSortedDistinct() {
        // Builds a new array in natural String order, leaving distinct in its counting order.
        return Arrays.stream(distinct).sorted().toArray(String[]::new);
    }


    public int[] getScounts() {
        return scounts;
    }


    public String getMode() {
        return mode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CategoricalStats))
            return false;
        CategoricalStats other = (CategoricalStats) o;
        return missing == other.missing
                && Objects.equals(mode, other.mode)
                && Arrays.equals(scounts, other.scounts)
                && Arrays.equals(distinct, other.distinct);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(distinct), Arrays.hashCode(scounts), mode, missing);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "distinct=" + Arrays.toString(distinct) +
                ", scounts=" + Arrays.toString(scounts) +
                ", mode='" + mode + '\'' +
                ", missing=" + missing +
                '}';
    }
}
