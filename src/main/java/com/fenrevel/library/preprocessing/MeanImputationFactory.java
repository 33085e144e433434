/*
 * Fills missing values in continuous, non-ordinal variables with a mean per variable. create
 * computes nanmean for each such variable in the training dataset and stores the means and names
 * as parallel arrays. The preprocessor later matches incoming variables by name and replaces their
 * NaNs with the stored value. preprocess and postprocess both impute, while construct returns its
 * input unchanged.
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
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.vector.VectorData;
import gr.solnomex.lib.datavec.vector.VectorDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MeanImputationFactory extends PreprocessorFactory{

    private static final int VERSION = 1;

    private static final long serialVersionUID = 7532729242464553943L;

    static public class MeanImputationPreprocessor extends Preprocessor {

        private static final long serialVersionUID = 20325470093162997L;

        /**
         * datameans[i] is the fill value for continuousVariables[i]; when built by create both
         * come from the same loop, so lengths and order match.
         */
        @JsonProperty("datameans")
        private final double[] datameans;

        @JsonProperty("continuousVariables")
        private final String[] continuousVariables;

        @JsonCreator
        public MeanImputationPreprocessor(@JsonProperty("datameans") double[] datameans,
                                          @JsonProperty("continuousVariables") String[] continuousVariables) {

            this.datameans = datameans;
            this.continuousVariables = continuousVariables;
        }

        @Override
        public Dataset preprocess(Dataset data) {
            return meanImpute(data, continuousVariables, datameans);
        }

        @Override
        public Dataset postprocess(Dataset data) {
            return meanImpute(data, continuousVariables, datameans);
        }

        private Dataset meanImpute(Dataset d, String[] varNames, double[] means) {

            // With no recorded variables the input dataset is returned as is.
            if (varNames.length == 0){
                return d;
            }

            // Name-to-position lookup so each variable finds its mean directly; if a name repeats,
            // its last position wins.
            Map<String, Integer> varNamesIndexes = new HashMap<>();
            for (int i =0; i<varNames.length; i++){
                varNamesIndexes.put(varNames[i], i);
            }


            VectorDatasetBuilder builder = VectorDatasetBuilder.from(d);
            Iterator<Variable> varIt = d.variableIterator();
            while (varIt.hasNext()) {
                Variable v = varIt.next();
                // Variables not recorded at creation get -1 and are copied through untouched;
                // recorded names absent from d are simply never visited.
                int index = varNamesIndexes.getOrDefault(v.getName(), -1);
                if (index < 0) {
                    builder.addVariable(v);
                } else {
                    // Example: with 2.5 recorded for x, x = [1, NaN, 4] becomes [1, 2.5, 4].
                    double replacement = means[index];
                    double[] imputed = VectorDataUtils.replaceNans(v.getData(), replacement);
                    // The rebuilt variable keeps its original metadata and gets continuous data
                    // made from the imputed values together with the original vector data.
                    builder.addVariable(
                            v.create(VectorData.continuous(imputed, v.getData()), v.getMetaData())
                    );
                }
            }

            return builder.build();
        }

        @Override
        public Dataset construct(Dataset data) {
            return data;
        }
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // An empty dataset yields an IdentityPreprocessor.
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }
        List<Double> dataMeans = new ArrayList<>();
        List<String> varNames = new ArrayList<>();

        Iterator<Variable> varIt = data.variableIterator();
        while (varIt.hasNext()) {
            Variable v = varIt.next();
            // Ordinal variables are excluded here; ModeImputationFactory picks them up alongside
            // categorical ones.
            if (v instanceof ContinuousVariable && !(v instanceof OrdinalVariable)) {
                // Means come from this dataset only and are frozen into the preprocessor for every
                // later call.
                dataMeans.add(DescriptiveStatisticsUtils.nanmean(v));
                varNames.add(v.getName());
            }
        }

        // Unboxes the lists into the parallel arrays the preprocessor serialises.
        double [] means = new double[dataMeans.size()];
        String [] names = new String [dataMeans.size()];
        for (int i=0; i<dataMeans.size(); i++){
            means[i] = dataMeans.get(i);
            names[i] = varNames.get(i);
        }

        return new MeanImputationPreprocessor(means, names);
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.MEAN_IMPUTATION, ConfParams.builder().add("type", "Mean Imputation").build());
    }

    @Override
    public int hashCode() {
        return "MeanImputationFactory".hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other and hashes to a constant, as the factory holds no
        // settings.
        return o instanceof MeanImputationFactory;
    }

    @Override
    public String toString() {
        return "Mean Imputation";
    }

    @Override
    public int version() {
        return VERSION;
    }
}
