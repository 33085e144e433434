/*
 * Describes one column: its name, its category (FEATURE or METAFEATURE), its inferred variable
 * type, its summary statistics and an origin (AUTO or DEDUCED in the code here). Inference runs
 * through fromValues. There, decideFeatureType picks a type from the raw strings, metafeatures get
 * no statistics, and plain features get statistics computed for their type. The JSON constructor
 * and the short constructors fill in index -1 and, when no origin is given, AUTO; the copy
 * constructor attaches a real column position. The index is left out of equals, hashCode and
 * toString, so copies at different positions compare equal.
 */
package gr.solnomex.jaddatamaker.dataarray.feature;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fenrevel.lib.array.utils.StringArrayUtils;

import gr.solnomex.jaddatamaker.dataarray.DataArrayUtils;
import gr.solnomex.jaddatamaker.dataarray.FeatureCategory;
import gr.solnomex.jaddatamaker.dataarray.FeatureType;
import gr.solnomex.jaddatamaker.dataarray.FeatureTypeOrigin;
import gr.solnomex.jaddatamaker.dataarray.MetaFeatureType;
import gr.solnomex.jaddatamaker.dataarray.VariableType;
import gr.solnomex.lib.common.FeatureInfo;
import gr.solnomex.lib.datavec.stats.DataStats;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class FeatureMeta {

    /**
     * These are the limits for treating a text column as an identifier. That happens when the
     * count of its most frequent value is at most 3, or when it has more than 100 distinct values.
     */
    private static final int MAX_VALUE_FREQUENCY_THRESHOLD_FOR_IDENTIFIER = 3;
    private static final int MAX_TOTAL_DISTINCT_VALUES_THRESHOLD_FOR_IDENTIFIER = 100;
    private final FeatureCategory category;
    private final VariableType type;
    private final String name;
    private final DataStats statistics;
    private final FeatureTypeOrigin origin;
    /**
     * Column position; it is -1 unless set through the copy constructor or the full constructor.
     */
    private final transient int index;

    @JsonCreator
    public FeatureMeta (@JsonProperty("name") String name,
                        @JsonProperty("category") FeatureCategory cat,
                        @JsonProperty(value = "type") VariableType ftype,
                        @JsonProperty(value = "stats") DataStats stats,
                        @JsonProperty(value = "origin") FeatureTypeOrigin origin ) {

        // JSON lacking an origin property yields AUTO rather than null.
        this(name, cat, ftype, stats, origin == null ? FeatureTypeOrigin.AUTO : origin, -1);
    }

    public FeatureMeta(String name, FeatureCategory cat, VariableType ftype) {
        this(name, cat, ftype, null, FeatureTypeOrigin.AUTO, -1);
    }

    public FeatureMeta(String name, FeatureCategory cat, FeatureType ftype, DataStats stats) {
        this(name, cat, ftype, stats, FeatureTypeOrigin.AUTO, -1);
    }

    /**
     * Copies every descriptive field and replaces only the index.
     */
    public FeatureMeta(FeatureMeta source, int index) {
        this(source.name, source.category, source.type, source.statistics, source.origin, index);
    }

    public FeatureMeta(String name, FeatureCategory cat, VariableType ftype, DataStats stats, FeatureTypeOrigin origin, int index) {
        this.name = name;
        this.category = cat;
        this.type = ftype;
        this.statistics = stats;
        this.origin = origin;
        this.index = index;
    }

    public int index() {
        return index;
    }

    public static FeatureMeta image(String name) {
        return new FeatureMeta(name, FeatureCategory.METAFEATURE, MetaFeatureType.IMAGE);
    }

    public static FeatureMeta fromValues(String fname, String[] values) {
        Pair<VariableType, FeatureTypeOrigin> pair = decideFeatureType(values);
        VariableType type = pair.getLeft();
        FeatureTypeOrigin origin = pair.getRight();

        // Metafeatures, such as identifiers, carry null statistics, which toFeatureInfo and equals
        // tolerate.
        if (type instanceof MetaFeatureType) {
            return new FeatureMeta(fname, FeatureCategory.METAFEATURE, type, null, origin);
        } else {
            // The cast holds because decideFeatureType returns either a MetaFeatureType or a
            // FeatureType value.
            FeatureType t = (FeatureType) type;
            DataStats stats = DataArrayUtils.computeStatistics(t, values);
            return new FeatureMeta(fname, FeatureCategory.FEATURE, type, stats, origin);
        }
    }

    /**
     * Numeric columns that are binary-or-NaN become CATEGORICAL (DEDUCED), and other numeric
     * columns become CONTINUOUS (AUTO). Text columns become IDENTIFIER (DEDUCED) or CATEGORICAL
     * (AUTO). Example: 200 text values drawn from 4 labels, each repeated 50 times, give
     * CATEGORICAL, while 200 text values with 150 distinct labels exceed 100 and give IDENTIFIER.
     */
    private static Pair<VariableType, FeatureTypeOrigin> decideFeatureType(String[] values) {
        if (StringArrayUtils.isNumeric(values)) {
            boolean isBinary = StringArrayUtils.isBinaryOrNaN(values);
            if (isBinary) {
                return new ImmutablePair<>(FeatureType.CATEGORICAL, FeatureTypeOrigin.DEDUCED);
            } else {
                return new ImmutablePair<>(FeatureType.CONTINUOUS, FeatureTypeOrigin.AUTO);
            }
        } else {
            boolean maxValueFrequencyIsLow = StringArrayUtils.isMaxFrequencyAtMost(values, MAX_VALUE_FREQUENCY_THRESHOLD_FOR_IDENTIFIER);
            // values rarely repeat, or there are too many distinct values to be categories
            boolean tooManyCategoriesInFeature = StringArrayUtils.distinct(values) > MAX_TOTAL_DISTINCT_VALUES_THRESHOLD_FOR_IDENTIFIER;
            if ( maxValueFrequencyIsLow || tooManyCategoriesInFeature ){
                return new ImmutablePair<>(MetaFeatureType.IDENTIFIER, FeatureTypeOrigin.DEDUCED);
            } else {
                return new ImmutablePair<>(FeatureType.CATEGORICAL, FeatureTypeOrigin.AUTO);
            }
        }
    }


    public FeatureCategory getCategory() {
        return category;
    }

    public VariableType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public FeatureTypeOrigin getOrigin() {
        return origin;
    }

    public DataStats getStatistics() {
        return statistics;
    }

    /**
     * If the statistics fail to serialize, the stack trace is printed and the info is rebuilt with
     * null statistics instead of failing.
     */
    public FeatureInfo toFeatureInfo() {
        try {
            return new FeatureInfo(category.toString(), type.toString(), name,
                    statistics == null ? null : statistics.toJsonString(), index);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return new FeatureInfo(category.toString(), type.toString(), name, null, index);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureMeta that = (FeatureMeta) o;
        return category == that.category &&
                Objects.equals(type, that.type) &&
                Objects.equals(name, that.name) &&
                Objects.equals(statistics, that.statistics) &&
                origin == that.origin;
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, type, name, statistics, origin);
    }

    @Override
    public String toString() {
        // Gives the simple class name followed by the bracketed list of name, category, type,
        // origin and statistics, with the index omitted.
        return this.getClass().getSimpleName() + Arrays.asList(name, category, type, origin, statistics);
    }
}
