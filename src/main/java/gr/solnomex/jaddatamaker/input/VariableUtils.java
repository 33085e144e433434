/*
 * Maps a variable's type to the ValueMap that translates its raw values, and maps FeatureMeta's
 * own feature types onto the library's VariableType. Both valueMapFrom overloads share
 * decideCategoricalVMap. A categorical column whose distinct values StringArrayUtils classifies as
 * binary ints or doubles gets a shared binary map, and any other categorical column gets its own
 * CategoricalValueMap. ORDINAL yields a null map in both overloads, so callers must handle null.
 */
package gr.solnomex.jaddatamaker.input;

import com.fenrevel.lib.array.utils.StringArrayUtils;

import gr.solnomex.jaddatamaker.dataarray.FeatureType;
import gr.solnomex.jaddatamaker.dataarray.MetaFeatureType;
import gr.solnomex.jaddatamaker.dataarray.feature.FeatureMeta;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.stats.CategoricalStats;
import gr.solnomex.lib.datavec.stats.DataStats;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;

public class VariableUtils {
    /**
     * The cast assumes CATEGORICAL and BINARY come with CategoricalStats; other statistics throw
     * ClassCastException. Types without a case here throw IllegalStateException.
     */
    public static ValueMap valueMapFrom(VariableType type, DataStats stats) {
        return switch (type) {
            case CATEGORICAL, BINARY -> decideCategoricalVMap(((CategoricalStats) stats).getDistinct());
            case CONTINUOUS -> DirectValueMap.INSTANCE;
            case ORDINAL -> null;
            default -> throw new IllegalStateException("Illegal feature type " + type);
        };
    }

    /**
     * Only the BINARY_INT and BINARY_DOUBLE classifications get the shared constants; every other
     * result builds a map over the given distinct array.
     */
    private static ValueMap decideCategoricalVMap(String[] distinct) {
        return switch (StringArrayUtils.categoricalValueType(distinct)) {
            case BINARY_INT -> ValueMap.BINARY_INT;
            case BINARY_DOUBLE -> ValueMap.BINARY_DOUBLE;
            default -> new CategoricalValueMap(distinct);
        };
    }

    /**
     * EVENT maps straight to the binary-int map without reading statistics, and TIME_TO_EVENT is
     * treated as continuous. A type that is not a FeatureType, such as a MetaFeatureType, throws.
     */
    public static ValueMap valueMapFrom(FeatureMeta meta) {
        gr.solnomex.jaddatamaker.dataarray.VariableType varType = meta.getType();
        if(varType instanceof FeatureType ft) {
            DataStats stats = meta.getStatistics();
            return switch (ft) {
                case CATEGORICAL -> decideCategoricalVMap(((CategoricalStats) stats).getDistinct());
                case CONTINUOUS, TIME_TO_EVENT -> DirectValueMap.INSTANCE;
                case EVENT -> ValueMap.BINARY_INT;
                case ORDINAL -> null;
            };
        } else {
            throw new IllegalStateException("Illegal feature type " + varType);
        }

    }

    /**
     * Unlike valueMapFrom, ORDINAL maps to CATEGORICAL here, and a MetaFeatureType is accepted as
     * META instead of rejected.
     */
    public static gr.solnomex.lib.datavec.dataset.util.VariableType variableTypeFrom(FeatureMeta meta) {
        gr.solnomex.jaddatamaker.dataarray.VariableType varType = meta.getType();
        if(varType instanceof FeatureType ft) {
            return switch (ft) {
                case CATEGORICAL, ORDINAL-> VariableType.CATEGORICAL;
                case CONTINUOUS, TIME_TO_EVENT -> VariableType.CONTINUOUS;
                case EVENT -> VariableType.BINARY;
            };
        } else if(varType instanceof MetaFeatureType) {
            return VariableType.META;
        } else {
            throw new IllegalStateException("Illegal feature type " + varType);
        }
    }
}
