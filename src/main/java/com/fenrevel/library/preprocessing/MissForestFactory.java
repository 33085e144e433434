/*
 * Configures a Python-backed imputation step. Each constructor hands an algorithm name, a script
 * path and a parameter map to AbstractPythonPreprocessingFactory, which builds the preprocessor,
 * while this class supplies only its display name and PrepId.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.Map;

public class MissForestFactory extends AbstractPythonPreprocessingFactory{

    /**
     * JSON constructor: the parameter map is passed through as given, with no check of its keys.
     */
    @JsonCreator
    public MissForestFactory(@JsonProperty("algName") String algName,
                             @JsonProperty("pthToScript") String pthToScript,
                             @JsonProperty("parameters") Map<String, Object> parameters) {
        super(algName, pthToScript, parameters);

    }

    public MissForestFactory(String algName,
                             String pthToScript,
                             int maxIter, boolean decreasing, int nEstimators,
                             int minSamplesSplit, int minSamplesLeaf, int maxDepth, int maxLeafNodes) {
        // Map.of builds an unmodifiable map with snake_case keys and rejects null keys or values;
        // the int and boolean arguments are boxed.
        super(algName, pthToScript, Map.of(
                "max_iter", maxIter,
                "decreasing", decreasing,
                "n_estimators", nEstimators,
                "min_samples_split", minSamplesSplit,
                "min_samples_leaf", minSamplesLeaf,
                "max_depth", maxDepth,
                "max_leaf_nodes", maxLeafNodes
        ));
    }

    public MissForestFactory(int maxIter, boolean decreasing, int nEstimators,
                             int minSamplesSplit, int minSamplesLeaf, int maxDepth, int maxLeafNodes) {
        // Same parameter map as the constructor above, but with the algorithm name and script path
        // fixed.
        super("missforest", "/python/python_preprocessor.py", Map.of(
                "max_iter", maxIter,
                "decreasing", decreasing,
                "n_estimators", nEstimators,
                "min_samples_split", minSamplesSplit,
                "min_samples_leaf", minSamplesLeaf,
                "max_depth", maxDepth,
                "max_leaf_nodes", maxLeafNodes
        ));
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // Adds nothing to the parent's create; the parameter map chosen at construction travels
        // through unchanged.
        return super.create(data, outcome);
    }

    @Override
    protected String getName() {
        return "MissForestFactory imputation";
    }

    @Override
    protected PrepId getPrepId() {
        return PrepId.MISSFOREST;
    }
}
