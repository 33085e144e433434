/*
 * Summarizes an array of doubles: min, max, mean, std, the nanmean and nanstd variants, median,
 * missing count, a histogram, whether the values are binary, and counts of distinct and numeric
 * values. Each figure is computed once in the constructors by DescriptiveStatisticsUtils and
 * DoubleArrayUtils. String input is converted value by value first, and its numeric entries are
 * counted from the original strings. The binary, distinct and numeric fields are boxed. A null
 * left by the no-arg constructor, when JSON lacks them, makes the matching isXKnown check false
 * and sends the getter to the throwing base version.
 */
package gr.solnomex.lib.datavec.stats;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenrevel.lib.array.utils.DoubleArrayUtils;
import com.fenrevel.lib.array.utils.NumericalUtils;
import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;

import java.util.Arrays;
import java.util.Objects;

public final class NumericStats extends DataStats {

    private double min;

    private double max;

    private double mean;

    @JsonProperty("nanmean")
    private double nanmean;

    private double std;

    @JsonProperty("nanstd")
    private double nanstd;

    private double median;

    /**
     * Stored as a double, and hasMissingValues treats any value above 0 as missing entries being
     * present.
     */
    private double missing;

    /**
     * Histogram rows, either from DescriptiveStatisticsUtils.hist or passed in by the caller. They
     * are left out of toString.
     */
    private double[][] hist;

    @JsonProperty("binary")
    private Boolean binary;

    @JsonProperty("distinct")
    private Integer distinctValueCount;

    @JsonProperty("numeric")
    private Integer numericValueCount;

    /**
     * Leaves every field unset for Jackson, and the boxed fields stay null unless present in the
     * JSON.
     */
    public NumericStats() {
    }

    public NumericStats(String[] data) {
        // Each string becomes a double through NumericalUtils.asNumeric. The numeric count is
        // taken separately from the original strings through countNumeric.
        this(Arrays.stream(data).mapToDouble(NumericalUtils::asNumeric).toArray(),
                DescriptiveStatisticsUtils.countNumeric(data));
    }

    public NumericStats(double[] data) {
        // Treats every element as numeric, so the numeric count equals the array length.
        this(data, data.length);
    }

    /**
     * Matches the two-argument constructor, except that the histogram is taken from the caller
     * unchanged instead of being computed.
     */
    public NumericStats(double[] data, int numericValueCount, double[][] hist) {
        if (data.length == 0) {
            throw new IllegalArgumentException("Empty array");
        }
        this.min = DescriptiveStatisticsUtils.min(data);
        this.max = DescriptiveStatisticsUtils.max(data);
        this.mean = DescriptiveStatisticsUtils.mean(data);
        this.nanmean = DescriptiveStatisticsUtils.nanmean(data);
        this.std = DescriptiveStatisticsUtils.std(data);
        // nanmean must already be assigned here, because nanstd is computed from it.
        this.nanstd = DescriptiveStatisticsUtils.nanstd(data, nanmean);
        this.median = DescriptiveStatisticsUtils.median(data);
        this.hist = hist;
        this.missing = DescriptiveStatisticsUtils.countMissingValues(data);
        this.binary = DoubleArrayUtils.isBinary(data);
        this.distinctValueCount = DescriptiveStatisticsUtils.countDistinct(data);
        this.numericValueCount = numericValueCount;
    }

    public NumericStats(double[] data, int numericValueCount) {
        if (data.length == 0) {
            throw new IllegalArgumentException("Empty array");
        }
        this.min = DescriptiveStatisticsUtils.min(data);
        this.max = DescriptiveStatisticsUtils.max(data);
        this.mean = DescriptiveStatisticsUtils.mean(data);
        this.nanmean = DescriptiveStatisticsUtils.nanmean(data);
        this.std = DescriptiveStatisticsUtils.std(data);
        this.nanstd = DescriptiveStatisticsUtils.nanstd(data, nanmean);
        this.median = DescriptiveStatisticsUtils.median(data);
        // Uses the min and max fields set above as the histogram bounds, so those assignments must
        // come first.
        this.hist = DescriptiveStatisticsUtils.hist(data, min, max);
        this.missing = DescriptiveStatisticsUtils.countMissingValues(data);
        this.binary = DoubleArrayUtils.isBinary(data);
        this.distinctValueCount = DescriptiveStatisticsUtils.countDistinct(data);
        this.numericValueCount = numericValueCount;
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

    @JsonIgnore
    @Override
    public boolean isBinaryKnown() {
        return binary != null;
    }

    @JsonIgnore
    @Override
    public boolean isBinary() {
        // A null flag defers to DataStats, which throws IllegalStateException.
        if (binary == null) {
            return super.isBinary();
        }
        return binary;
    }

    @JsonIgnore
    @Override
    public boolean isDistinctValueCountKnown() {
        return distinctValueCount != null;
    }

    @JsonIgnore
    @Override
    public int getDistinctValueCount() {
        if (distinctValueCount == null) {
            return super.getDistinctValueCount();
        }
        return distinctValueCount;
    }

    @JsonIgnore
    @Override
    public boolean isNumericValueCountKnown() {
        return numericValueCount != null;
    }

    @JsonIgnore
    @Override
    public int getNumericValueCount() {
        if (numericValueCount == null) {
            return super.getNumericValueCount();
        }
        return numericValueCount;
    }

    @JsonIgnore
    @Override
    public boolean isNumericPositive() {
        // Depends only on the minimum: min 0.5 gives true, min 0.0 gives false.
        return min > 0.0;
    }


    public double[][] getHist() {
        return hist;
    }

    public double getMissing() {
        return missing;
    }

    @JsonIgnore
    public double getNanstd() {
        return this.nanstd;
    }

    public double getMin() {
        return this.min;
    }

    public double getMax() {
        return this.max;
    }

    public double getMean() {
        return this.mean;
    }

    @JsonIgnore
    public double getNanmean() {
        return this.nanmean;
    }

    public double getStd() {
        return this.std;
    }

    public double getMedian() {
        return this.median;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof NumericStats) {
            NumericStats other = (NumericStats) o;
            // Doubles are compared by bit pattern, so NaN equals NaN and 0.0 differs from -0.0,
            // matching the boxed Double hashing in hashCode. hist is compared deeply by content.
            return Double.doubleToLongBits(this.min) == Double.doubleToLongBits(other.min)
                    && Double.doubleToLongBits(this.max) == Double.doubleToLongBits(other.max)
                    && Double.doubleToLongBits(this.mean) == Double.doubleToLongBits(other.mean)
                    && Double.doubleToLongBits(this.nanmean) == Double.doubleToLongBits(other.nanmean)
                    && Double.doubleToLongBits(this.std) == Double.doubleToLongBits(other.std)
                    && Double.doubleToLongBits(this.nanstd) == Double.doubleToLongBits(other.nanstd)
                    && Double.doubleToLongBits(this.median) == Double.doubleToLongBits(other.median)
                    && Double.doubleToLongBits(this.missing) == Double.doubleToLongBits(other.missing)
                    && Objects.equals(this.binary, other.binary)
                    && Objects.equals(this.distinctValueCount, other.distinctValueCount)
                    && Objects.equals(this.numericValueCount, other.numericValueCount)
                    && Arrays.deepEquals(this.hist, other.hist);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Boxed doubles hash from the same bits that equals compares, and deepHashCode agrees with
        // the deepEquals used for hist.
        return Objects.hash(min, max, mean, nanmean, std, nanstd, median, missing, binary, distinctValueCount,
                numericValueCount, Arrays.deepHashCode(hist));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "min=" + min +
                ", max=" + max +
                ", mean=" + mean +
                ", nanmean=" + nanmean +
                ", std=" + std +
                ", nanstd=" + nanstd +
                ", median=" + median +
                ", missing=" + missing +
                ", binary=" + binary +
                ", distinctValueCount=" + distinctValueCount +
                ", numericValueCount=" + numericValueCount +
                '}';
    }
}
