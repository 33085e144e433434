/*
 * Finds variables whose non-missing values never change from one sample to the next, and builds a
 * preprocessor that drops them by name. preprocess drops every listed name, while postprocess
 * drops only the names present in the given dataset. construct returns its input unchanged, and
 * all factory instances are equal.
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
import gr.solnomex.lib.datavec.variable.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

public class ConstantRemoverFactory extends PreprocessorFactory {
    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.CONSTANT_REMOVER, ConfParams.builder().add("type", "Constant Remover").build());
    }

    /**
     * Holds only the names to drop, so it applies to any dataset by matching variable names.
     */
    public static class ConstantRemoverPreprocessor extends Preprocessor {
        private static final long serialVersionUID = 8155938709749030461L;
        @JsonProperty("remove_variables")
        private final String[] removeVariables;

        @JsonCreator
        public ConstantRemoverPreprocessor(@JsonProperty("remove_variables") String[] removeVariables) {
            this.removeVariables = removeVariables;
        }

        @Override
        public Dataset preprocess(Dataset data) {
            // The output is sized by subtracting every listed name, so every name is expected to
            // be present.
            Set<String> removeVarsSet = Arrays.stream(removeVariables).collect(Collectors.toSet());
            return removeConstants(data, removeVarsSet);
        }

        @Override
        public Dataset postprocess(Dataset data) {
            // Keeping only names found in data makes the fixed output size match the variables
            // actually removed.
            Set<String> removeVarsSet = Arrays.stream(removeVariables).filter(v -> data.getVariableIndex(v) >= 0).collect(Collectors.toSet());
            return removeConstants(data, removeVarsSet);
        }

        private static Dataset removeConstants(Dataset data, Set<String> removeVars) {
            // An empty set returns the same dataset instance, not a copy.
            if (removeVars.size() == 0)
                return data;
            VectorDatasetBuilder builder = VectorDatasetBuilder.withFixedVars(data, data.getNumVars() - removeVars.size());
            Iterator<Variable> varIt = data.variableIterator();
            while (varIt.hasNext()) {
                Variable v = varIt.next();
                if (!removeVars.contains(v.getName()))
                    builder.addVariable(v);
            }
            return builder.build();
        }

        @Override
        public Dataset construct(Dataset data) {
            return data;
        }
    }

    private static final int VERSION = 1;
    private static final long serialVersionUID = 2333705190023101845L;

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        if (data.getNumVars() == 0)
            return new IdentityPreprocessor();
        ArrayList<String> constants = new ArrayList<>();
        Iterator<Variable> varIt = data.variableIterator();
        while (varIt.hasNext()) {
            Variable cur = varIt.next();
            boolean isconstant = true;
            // A variable stays constant unless some non-NaN value differs from the next one. A NaN
            // at j is skipped, but a NaN after a number counts as a change. For example, [NaN, 3,
            // 3] and [NaN, NaN] are constant, while [3, 3, NaN] is not. Variables with zero or one
            // sample are constant.
            for (int j = 0; j < cur.getNumSamples() - 1; j++) {
                if (!Double.isNaN(cur.getValueAt(j)) && cur.getValueAt(j) != cur.getValueAt(j + 1)) {
                    isconstant = false;
                    break;
                }
            }
            if (isconstant)
                constants.add(cur.getName());
        }

        return new ConstantRemoverPreprocessor(constants.toArray(new String[0]));

    }

    @Override
    public int hashCode() {
        // All instances are equal, so the hash is a fixed constant.
        return "ConstantRemoverFactory".hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstantRemoverFactory;
    }

    @Override
    public String toString() {
        return "Constant Removal";
    }

    @Override
    public int version(){
        return VERSION;
    }
}
