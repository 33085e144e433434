/*
 * Standardises continuous variables with means and standard deviations learned from a training
 * dataset. create walks the variables and records the name, mean and standard deviation of each
 * ContinuousVariable in parallel arrays held by a NormalizerPreprocessor. That preprocessor
 * matches later datasets by variable name, rewrites matched columns through
 * VectorDataUtils.normalizeVector and passes the rest through; reverse maps a single value back
 * with DataProcessing.denormalize. The static normalize helper fits and applies in one step on the
 * same dataset.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.VectorDatasetBuilder;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.util.DataProcessing;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.vector.VectorData;
import gr.solnomex.lib.datavec.vector.VectorDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Variables are standardised if they are continuous.
 *
 */
public class NormalizerFactory extends PreprocessorFactory {
    private static final int VERSION = 1;
    private static final long serialVersionUID = 7002704514526144104L;

    /**
     * Fits on d and immediately transforms d; create does not use the outcome, so null is
     * accepted.
     */
    public static Dataset normalize(Dataset d) {
        return new NormalizerFactory().create(d, null).preprocess(d);
    }

    public static class NormalizerPreprocessor extends Preprocessor {

        private static final long serialVersionUID = -4406809349443682223L;
        /**
         * The three arrays are parallel: index i of datameans and datastds belongs to the variable
         * named continuousVariables[i].
         */
        @JsonProperty("datameans")
        private final double[] datameans;
        @JsonProperty("datastds")
        private final double[] datastds;
        @JsonProperty("continuousVariables")
        private final String[] continuousVariables;
        @JsonCreator
        public NormalizerPreprocessor(
                @JsonProperty("datameans") double[] datameans,
                @JsonProperty("datastds") double[] datastds,
                @JsonProperty("continuousVariables") String[] continuousVariables) {
            super();
            this.datameans = datameans;
            this.datastds = datastds;
            this.continuousVariables = continuousVariables;
        }

        @Override
        public Dataset preprocess(Dataset data) {

            return normalize(data, datameans, datastds, continuousVariables);
        }

        @Override
        public Dataset postprocess(Dataset data) {
            return normalize(data, datameans, datastds, continuousVariables);
        }
        /**
         * Looks variables up by name, not by position, so columns may be reordered or missing. For
         * example, with names ["age","bmi"] and means [40,25], a variable "bmi" maps to index 1
         * and uses mean 25. An empty name array returns the dataset untouched.
         */
        private Dataset normalize(Dataset d, double[] means, double[] stds, String[] variables) {
            if (variables.length == 0) {
                return d;
            }

            Map<String, Integer> varNamesIndexes = new HashMap<>();
            for (int i = 0; i < variables.length; i++) {
                // If a name appears twice, the later index overwrites the earlier one.
                varNamesIndexes.put(variables[i], i);
            }

            VectorDatasetBuilder builder = VectorDatasetBuilder.from(d);

            Iterator<Variable> varIt = d.variableIterator();
            while (varIt.hasNext()) {
                Variable v = varIt.next();
                int index = varNamesIndexes.getOrDefault(v.getName(), -1);
                // Names not seen during fitting, including non-continuous variables, are added
                // unchanged.
                if (index < 0) {
                    builder.addVariable(v);
                } else {
                    double mean = means[index];
                    double std = stds[index];
                    double[] normalized = VectorDataUtils.normalizeVector(v.getData(), mean, std);
                    // The normalized values are wrapped as continuous data with the original
                    // metadata, so the output column keeps its name.
                    builder.addVariable(
                            v.create(VectorData.continuous(normalized, v.getData()), v.getMetaData())
                                    .asContinuousVariable());
                }
            }
            return builder.build();
        }

        @Override
        public Dataset construct(Dataset data) {
            return data;
        }

        /**
         * Maps one value of one named variable back to the original scale using that variable's
         * stored mean and std. Names that were not continuous at fitting time raise a checked
         * Exception.
         */
        @Override
        public double reverse(String variable, double value) throws Exception {
            int idx = ArrayUtils.indexOf(continuousVariables, variable);
            if(idx < 0) {
                throw new Exception("variable not found: " + variable);
            }
            return DataProcessing.denormalize(value, datameans[idx], datastds[idx]);
        }
    }

    /**
     * A dataset with no variables yields an IdentityPreprocessor. Otherwise only continuous
     * variables are recorded, so a dataset without any gives empty arrays and a preprocessor that
     * returns its input.
     */
    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }
        List<Double> dataMeans = new ArrayList<>();
        List<Double> dataStds = new ArrayList<>();
        List<String> varNames = new ArrayList<>();

        Iterator<Variable> varIt = data.variableIterator();
        while (varIt.hasNext()) {
            Variable var = varIt.next();
            if (var instanceof ContinuousVariable) {
                double dataMn = DescriptiveStatisticsUtils.mean(var);
                // The standard deviation reuses the mean just computed instead of recomputing it.
                double dataStd = DescriptiveStatisticsUtils.std(var, dataMn);
                varNames.add(var.getName());
                dataMeans.add(dataMn);
                dataStds.add(dataStd);
            }
        }
        double[] means = new double[varNames.size()];
        double[] stds = new double[varNames.size()];
        String[] names = new String[varNames.size()];
        for (int i = 0; i < varNames.size(); i++) {
            means[i] = dataMeans.get(i);
            stds[i] = dataStds.get(i);
            names[i] = varNames.get(i);
        }
        return new NormalizerPreprocessor(means, stds, names);
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.NORMALIZER, ConfParams.builder().add("type", "Normalization").build());
    }

    /**
     * A constant derived from the class name, consistent with equals treating every
     * NormalizerFactory as equal.
     */
    @Override
    public int hashCode() {
        return NormalizerFactory.class.getSimpleName().hashCode();
    }

    /**
     * Two normalizers are assumed to be equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NormalizerFactory;
    }

    @Override
    public String toString() {
        return "Standardization";
    }

    @Override
    public int version() {
        return VERSION;
    }
}
