/*
 * Adds a binary indicator variable after each variable that had missing values when the
 * preprocessor was created. create scans the training dataset and records the names of variables
 * with missing values. It also records each parent variable's metadata under the matching
 * indicator name. At preprocess or construct time, the preprocessor keeps only the recorded names
 * still present in the incoming dataset. It then rebuilds the dataset with each such variable
 * followed by its indicator, and postprocess leaves data unchanged.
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
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.vector.BinaryVectorData;
import gr.solnomex.lib.datavec.vector.VectorDataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IndicatorVariablesFactory extends PreprocessorFactory {

    private static final int VERSION = 1;

    private static final long serialVersionUID = 7002704514526144104L;


    /**
     * Holds the names chosen at creation and reapplies them to later datasets, so those variables
     * still get an indicator even when the later data has no NaNs in them.
     */
    static class IndicatorVariablesPreprocessor extends Preprocessor {

        private static final long serialVersionUID = -4406809349443682223L;

        /**
         * Names of variables that had missing values in the creation dataset, in the order they
         * were iterated.
         */
        @JsonProperty("varsWithMissing")
        private final List<String> varsWithMissing;

        @JsonCreator
        public IndicatorVariablesPreprocessor(@JsonProperty("varsWithMissing") List<String> varsWithMissing,
                                              @JsonProperty("supplementaryMetaData") Map<String, Set<VariableMetaData>> supplementaryMetaData) {
            this.varsWithMissing = varsWithMissing;
            // supplementaryMetaData is not declared in this class; create fills it with indicator
            // name mapped to the parent variable's metadata.
            this.supplementaryMetaData = supplementaryMetaData;
        }

        @Override
        public Dataset preprocess(Dataset data) {
            return addIndicators(data, filterMissing(varsWithMissing, data));
        }

        @Override
        public Dataset postprocess(Dataset data) {
            return data;
        }

        // allow missing variables...
        private Set<String> filterMissing(List<String> varsWithMissing, Dataset data) {
            // A non-negative index lookup keeps a recorded name, so a variable absent from the new
            // dataset is skipped rather than causing an error; collecting to a set also collapses
            // duplicate names.
            return varsWithMissing.stream().filter(v -> data.getVariableIndex(v) >= 0)
                    .collect(Collectors.toSet());
        }

        private static Dataset addIndicators(Dataset d, Set<String> varsToIndicate) {
            // With nothing to indicate, the input dataset itself is returned rather than a rebuilt
            // one.
            if (varsToIndicate.size() == 0) {
                return d;
            }

            // Room for the originals plus one slot per indicator, for example 5 variables with 2
            // to indicate gives 7.
            VectorDatasetBuilder builder = VectorDatasetBuilder.withFixedVars(d, d.getNumVars() + varsToIndicate.size());
            Iterator<Variable> varIt = d.variableIterator();
            while (varIt.hasNext()) {
                Variable v = varIt.next();
                String name = v.getName();
                // Each original is added first and its indicator right after, so with variables
                // age and bmi and only bmi recorded, the output order is age, bmi, bmi_Indicator.
                builder.addVariable(v);
                if (varsToIndicate.contains(v.getName())) {
                    // Flags come from the variable's NaN positions and are stored as a binary
                    // variable whose generated metadata carries the indicator name and the
                    // parent's name.
                    boolean[] dat = VectorDataUtils.nanPositions(v.getData());
                    builder.addVariable(new BinaryVariable(BinaryVectorData.from(dat),
                                    VariableMetaData.generatedVariable(generateIndicatorName(name), ValueMap.BINARY_INT, name)
                    ));
                }
            }

            return builder.build();
        }

        @Override
        public Dataset construct(Dataset data) {
            Set<String> indicatorsVarsSet = filterMissing(varsWithMissing, data);
            return addIndicators(data, indicatorsVarsSet);
        }
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.INDICATOR_VARIABLES, ConfParams.builder().add("type", "Indicator Variables").build());
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // An empty dataset yields an IdentityPreprocessor instead of an indicator preprocessor.
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }

        List<String> varNames = new ArrayList<>();
        Map<String, Set<VariableMetaData>> varMeta = new HashMap<>();

        Iterator<Variable> varIt = data.variableIterator();
        while (varIt.hasNext()) {
            Variable v = varIt.next();
            // Only variables with missing values in this dataset are recorded, and the metadata
            // map is keyed by the indicator name, not the parent name.
            if (DataProcessing.hasMissingValues(v)) {
                varNames.add(v.getName());
                varMeta.put(generateIndicatorName(v.getName()), Set.of(v.getMetaData()));
            }
        }

        return new IndicatorVariablesPreprocessor(varNames, varMeta);
    }

    private static String generateIndicatorName(String parent) {
        // Shared naming rule used both when recording metadata and when building indicators, so
        // both produce the same name, e.g. bmi becomes bmi_Indicator.
        return parent + "_Indicator";
    }

    @Override
    public int hashCode() {
        return "IndicatorVariablesFactory".hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other and hashes to a constant, as the factory holds no
        // settings.
        return o instanceof IndicatorVariablesFactory;
    }

    @Override
    public String toString() {
        return "IndicatorVariablesFactory";
    }

    @Override
    public int version() {
        return VERSION;
    }
}
