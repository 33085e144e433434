/*
 * Static helpers for building variables, their metadata and value maps, and for flattening
 * variables into numeric tables. Categorical variables are expanded into dummy variables before
 * flattening, while other variables pass through as single columns. The table builders return
 * sample-major arrays, one variant returns one row per column instead, and another also reports
 * which input variable each column came from.
 */
package gr.solnomex.lib.datavec.variable.util;

import com.fenrevel.lib.array.utils.StringArrayUtils;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.stats.CategoricalStats;
import gr.solnomex.lib.datavec.stats.DataStats;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;
import gr.solnomex.lib.datavec.vector.VariableSetVectorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class VariableUtils {

    /**
     * For CATEGORICAL and BINARY the stats must be a CategoricalStats, or the cast throws
     * ClassCastException; ORDINAL returns null, so callers must handle a missing map.
     */
    public static ValueMap valueMapFrom(VariableType type, DataStats stats) {
        ValueMap map;
        switch (type) {
            case CATEGORICAL:
            case BINARY:
                map = decideCategoricalVMap(((CategoricalStats) stats).getDistinct());
                break;
            case ORDINAL:
                // ordinal variables get no value map
                map = null;
                break;
            case CONTINUOUS:
                map = DirectValueMap.INSTANCE;
                break;
            default:
                throw new IllegalStateException("Illegal feature type " + type);
        }
        return map;
    }

    /**
     * Reuses a shared binary map when StringArrayUtils puts the distinct labels in one of the two
     * binary kinds; otherwise it codes the labels in sorted order, e.g. {"red","blue"} gives blue
     * 0.0 and red 1.0.
     */
    private static ValueMap decideCategoricalVMap(String[] distinct) {
        CategoricalValueMap map;
        switch (StringArrayUtils.categoricalValueType(distinct)) {
            case BINARY_DOUBLE:
                map = ValueMap.BINARY_DOUBLE;
                break;
            case BINARY_INT:
                map = ValueMap.BINARY_INT;
                break;
            default:
                map = new CategoricalValueMap(distinct);
                break;
        }
        return map;
    }

    /**
     * Imputation values and variable names, aligned by index; empty() gives zero-length arrays.
     */
    public static record ImputationValues(double[] imputations, String[] varnames) {
        public static ImputationValues empty() {
            return new ImputationValues(new double[0], new String[0]);
        }
    }

    /**
     * Means, standard deviations and names, aligned by index per variable; empty() gives
     * zero-length arrays.
     */
    public static record NormalizationParams(double[] means, double[] stds, String[] varnames) {
        public static NormalizationParams empty() {
            return new NormalizationParams(new double[0], new double[0], new String[0]);
        }
    }

    /**
     * Turns all input into labels so the categorical and binary factories share one path.
     */
    private static class CategoricalData {
        private final String[] data;

        public CategoricalData(String[] data) {
            this.data = data;
        }

        /**
         * Numbers become labels via Double.toString, so 1 becomes "1.0".
         */
        public CategoricalData(double[] data) {
            this.data = VariableUtils.doubleToString(data);
        }
    }

    public static VariableMetaData createContinuousMetaData(String name) {
        return new VariableMetaData(name, DirectValueMap.INSTANCE);
    }

    public static ContinuousVariable createContinuousVariable(double[] data, String name) {
        var metadata = new VariableMetaData(name, DirectValueMap.INSTANCE);
        var datasource = new SimpleVectorData(data);
        return new ContinuousVariable(datasource, metadata);
    }

    /**
     * Parses each label through the direct map's mapValues, so the stored data is numeric.
     */
    public static ContinuousVariable createContinuousVariable(String[] data, String name) {
        var metadata = new VariableMetaData(name, DirectValueMap.INSTANCE);
        var datasource = new SimpleVectorData(metadata.getValueMap().mapValues(data));
        return new ContinuousVariable(datasource, metadata);
    }

    private static String[] doubleToString(double[] data) {
        var sdata = new String[data.length];
        for (var i = 0; i < data.length; i++) {
            sdata[i] = Double.toString(data[i]);
        }
        return sdata;
    }

    public static CategoricalVariable createCategoricalVariable(double[] data, String name) {
        return createCategoricalVariable(new CategoricalData(data), name);
    }

    public static CategoricalVariable createCategoricalVariable(String[] data, String name) {
        return createCategoricalVariable(new CategoricalData(data), name);
    }

    /**
     * The map is built from the same labels it then encodes; for {"y","x","y"} the map is x 0.0, y
     * 1.0 and the stored data is [1.0, 0.0, 1.0].
     */
    private static CategoricalVariable createCategoricalVariable(CategoricalData data, String name) {
        var metadata = new VariableMetaData(name, new CategoricalValueMap(data.data));
        var datasource = new SimpleVectorData(metadata.getValueMap().mapValues(data.data));
        return new CategoricalVariable(datasource, metadata);
    }

    public static BinaryVariable createBinaryVariable(double[] data, String name) {
        return createBinaryVariable(new CategoricalData(data), name);
    }

    public static BinaryVariable createBinaryVariable(String[] data, String name) {
        return createBinaryVariable(new CategoricalData(data), name);
    }

    /**
     * Same coding as the categorical factory, wrapped as a BinaryVariable.
     */
    private static BinaryVariable createBinaryVariable(CategoricalData data, String name) {
        var metadata = new VariableMetaData(name, new CategoricalValueMap(data.data));
        var datasource = new SimpleVectorData(metadata.getValueMap().mapValues(data.data));
        return new BinaryVariable(datasource, metadata);
    }

    /**
     * Codes 0 to nvalues-1, each named by its own digits; nvalues 3 maps "0" to 0.0, "1" to 1.0
     * and "2" to 2.0, and nvalues 0 gives an empty map.
     */
    public static VariableMetaData createCategoricalMetaData(String varname, int nvalues) {
        var values = new double[nvalues];
        var names = new String[nvalues];
        for (var i = 0; i < nvalues; i++) {
            values[i] = i;
            names[i] = Integer.toString(i);
        }
        return new VariableMetaData(varname, new CategoricalValueMap(names, values));
    }

    public static String[] createCategoricalData(double[] values) {
        return new CategoricalData(values).data;
    }

    /**
     * Names are 1-based, so the first sample is Sample1.
     */
    public static SampleMetaData[] createDefaultSampleMetaData(int nsamples) {
        var sammeta = new SampleMetaData[nsamples];
        for (var i = 0; i < sammeta.length; i++) {
            sammeta[i] = new SampleMetaData("Sample" + (i + 1));
        }
        return sammeta;
    }

    /**
     * Names are 1-based, and every variable gets the continuous direct map.
     */
    public static VariableMetaData[] createDefaultVariableMetaData(int nvars) {
        var varmeta = new VariableMetaData[nvars];
        for (var i = 0; i < varmeta.length; i++) {
            varmeta[i] = new VariableMetaData("Variable" + (i + 1), DirectValueMap.INSTANCE);
        }
        return varmeta;
    }

    /**
     * The result is aligned by index with vars.
     */
    public static ValueMap[] getValueMaps(Variable[] vars) {
        var maps = new ValueMap[vars.length];
        for (var i = 0; i < vars.length; i++) {
            maps[i] = vars[i].getMetaData().getValueMap();
        }
        return maps;
    }

    /**
     * maps must line up with dataset.asVariables(); each sample i is built from the expanded
     * variables at row i and keeps the original sample's metadata.
     */
    public static Sample[] asContinuousSamples(Dataset dataset, ValueMap[] maps) {
        var vars = asContinuousVariables(dataset.asVariables(), maps);
        var result = new Sample[dataset.getNumSamples()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Sample(new VariableSetVectorData(vars, i), dataset.getSample(i).getMetaData());
        }
        return result;
    }

    /**
     * Only CategoricalVariable entries are expanded, through asDummyVars with maps[i]; other
     * entries are kept as they are and their map is not read, but maps must still be at least as
     * long as vars.
     */
    public static Variable[] asContinuousVariables(Variable[] vars, ValueMap[] maps) {
        if (vars.length == 0) {
            return new Variable[0];
        }
        var result = new ArrayList<Variable>();
        for (var i = 0; i < vars.length; i++) {
            if (vars[i] instanceof CategoricalVariable cv) {
                result.addAll(Arrays.asList(cv.asDummyVars(maps[i])));
            } else {
                result.add(vars[i]);
            }
        }
        return result.toArray(new Variable[result.size()]);
    }

    public static Variable[] asContinuousVariables(Variable[] vars) {
        return asContinuousVariables(vars, getValueMaps(vars));
    }

    /**
     * nsamples is used only for empty input; otherwise the row count comes from
     * vars[0].getNumSamples(), and every variable is read for that many rows.
     */
    public static double[][] asContinuousData(Variable[] vars, int nsamples) {
        if (vars.length == 0) {
            return new double[nsamples][0];
        }
        var result = new ArrayList<Variable>();
        for (var i = 0; i < vars.length; i++) {
            if (vars[i] instanceof CategoricalVariable) {
                result.addAll(Arrays.asList(((CategoricalVariable) vars[i]).asDummyVars()));
            } else {
                result.add(vars[i]);
            }
        }
        // Fills column by column, one expanded variable per column, in input order.
        var data = new double[vars[0].getNumSamples()][result.size()];
        var v = 0;
        for (var var : result) {
            for (var i = 0; i < data.length; i++) {
                data[i][v] = var.getValueAt(i);
            }
            v++;
        }
        return data;
    }

    /**
     * Builds the same table as asContinuousData plus a map from column index to source variable
     * index; e.g. a continuous variable followed by a categorical one that gives two dummies
     * yields {0:0, 1:1, 2:1}.
     */
    public static Pair<double[][], Map<Integer, Integer>> asContinuousDataWithReverseMap(Variable[] vars, int nsamples) {
        if (vars.length == 0) {
            return new ImmutablePair<>(new double[nsamples][0], new HashMap<>());
        }
        var result = new ArrayList<Variable>();
        var cnt = 0;
        Map<Integer, Integer> reverse = new HashMap<>();
        for (var i = 0; i < vars.length; i++) {
            if (vars[i] instanceof CategoricalVariable cv) {
                for (var bv : cv.asDummyVars()) {
                    result.add(bv);
                    reverse.put(cnt++, i);
                }
            } else {
                result.add(vars[i]);
                reverse.put(cnt++, i);
            }
        }
        var data = new double[vars[0].getNumSamples()][result.size()];
        var v = 0;
        for (var var : result) {
            for (var i = 0; i < data.length; i++) {
                data[i][v] = var.getValueAt(i);
            }
            v++;
        }
        return new ImmutablePair<>(data, reverse);
    }

    /**
     * One row per variable, with no dummy expansion, taken from getDataRef.
     */
    public static double[][] asTransposedDataRefs(Variable[] vs) {
        var result = new double[vs.length][];
        for (var i = 0; i < result.length; i++) {
            result[i] = vs[i].getDataRef();
        }
        return result;
    }

    /**
     * Like asContinuousData but variable-major: data[c] holds every sample's value for expanded
     * column c.
     */
    public static double[][] asContinuousTransposedData(Variable[] vars, int nsamples) {
        if (vars.length == 0) {
            // Empty input has no columns, so no rows in this column-major layout.
            return new double[0][nsamples];
        }
        var result = new ArrayList<Variable>();
        for (var i = 0; i < vars.length; i++) {
            if (vars[i] instanceof CategoricalVariable) {
                result.addAll(Arrays.asList(((CategoricalVariable) vars[i]).asDummyVars()));
            } else {
                result.add(vars[i]);
            }
        }
        var data = new double[result.size()][];
        var v = 0;
        for (var var : result) {
            data[v++] = var.getDataCopy();
        }
        return data;
    }

}
