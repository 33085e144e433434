/*
 * Fills missing values in categorical and ordinal variables with a mode per variable. create
 * computes nanmode for each such variable in the training dataset and stores the modes and names
 * as parallel arrays. The preprocessor matches incoming variables by name and replaces their NaNs.
 * It rebuilds each one with categorical data when it is a CategoricalVariable and with continuous
 * data otherwise. preprocess and postprocess both impute, while construct returns its input
 * unchanged.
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
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.vector.VectorData;
import gr.solnomex.lib.datavec.vector.VectorDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModeImputationFactory extends PreprocessorFactory {

    private static final int VERSION = 1;

    private static final long serialVersionUID = -7662091902668253895L;

    public static class ModeImputationPreprocessor extends Preprocessor {

        private static final long serialVersionUID = 1168649820496394004L;

        /**
         * datamodes[i] is the fill value for categoricalVariables[i]; when built by create the
         * arrays match in length and order, and the names include ordinal variables too.
         */
        @JsonProperty( "datamodes")
        private final double[] datamodes;

        @JsonProperty("categoricalVariables")
        private final String[] categoricalVariables;

        @JsonCreator
        public ModeImputationPreprocessor(@JsonProperty("datamodes") double [] datamodes,
                @JsonProperty("categoricalVariables") String[] categoricalVariables) {

            this.datamodes = datamodes;
            this.categoricalVariables = categoricalVariables;

        }

        @Override
        public Dataset preprocess(Dataset data) {
            return modeImpute(data, categoricalVariables, datamodes);
        }

        @Override
        public Dataset postprocess(Dataset data) {
            return modeImpute(data, categoricalVariables, datamodes);
        }

        private static Dataset modeImpute(Dataset d, String [] varnames, double [] datamodes) {

            // With no recorded variables the input dataset is returned as is.
            if (varnames.length == 0){
                return d;
            }

            // Name-to-position lookup so each variable finds its mode directly; if a name repeats,
            // its last position wins.
            Map<String, Integer> varNamesIndexes = new HashMap<>();
            for (int i =0; i<varnames.length; i++){
                varNamesIndexes.put(varnames[i], i);
            }


            VectorDatasetBuilder builder = VectorDatasetBuilder.from(d);
            Iterator<Variable> varIt = d.variableIterator();
            while (varIt.hasNext()) {
                Variable v = varIt.next();
                // Unrecorded variables get -1 and pass through untouched; recorded names absent
                // from d are never visited.
                int index = varNamesIndexes.getOrDefault(v.getName(), -1);
                if (index < 0) {
                    builder.addVariable(v);
                } else {
                    double replacement = datamodes[index];
                    // Example: codes [0, 1, 1, NaN] with recorded mode 1 become [0, 1, 1, 1].
                    double[] imputed = VectorDataUtils.replaceNans(v.getData(), replacement);
                    // The variable's own type picks the vector kind: categorical variables get
                    // categorical data from the imputed codes, and any other recorded variable,
                    // such as an ordinal one, gets continuous data built from the imputed values
                    // and the original data, keeping metadata in both cases.
                    if (v instanceof CategoricalVariable) {
                        builder.addVariable(
                                v.create(VectorData.categorical(imputed), v.getMetaData())
                        );
                    } else {
                        builder.addVariable(
                                v.create(VectorData.continuous(imputed, v.getData()), v.getMetaData())
                        );
                    }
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
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.MODE_IMPUTATION, ConfParams.builder().add("type", "Mode Imputation").build());
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // An empty dataset yields an IdentityPreprocessor.
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }
        List<Double> dataModes = new ArrayList<>();
        List<String> varNames = new ArrayList<>();

        Iterator<Variable> varIt = data.variableIterator();
        while (varIt.hasNext()) {
            Variable v = varIt.next();
            // Both categorical and ordinal variables are filled by mode here, which is why mean
            // imputation skips ordinal ones.
            if (v instanceof CategoricalVariable || v instanceof OrdinalVariable) {
                dataModes.add(DescriptiveStatisticsUtils.nanmode(v));
                varNames.add(v.getName());
            }
        }

        // Unboxes the lists into the parallel arrays the preprocessor serialises.
        double [] modes = new double[dataModes.size()];
        String [] names = new String [dataModes.size()];
        for (int i=0; i<dataModes.size(); i++){
            modes[i] = dataModes.get(i);
            names[i] = varNames.get(i);
        }
        return new ModeImputationPreprocessor(modes, names);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other and hashes to a constant, as the factory holds no
        // settings.
        return o instanceof  ModeImputationFactory;
    }

    @Override
    public int hashCode() {
        return "ModeImputationFactory".hashCode();
    }

    @Override
    public String toString() {
        return "Mode Imputation";
    }

    @Override
    public int version() {
        return VERSION;
    }
}
