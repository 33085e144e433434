/*
 * Configures a Python-backed soft-impute preprocessor by passing an algorithm name, a script path
 * and nPcs/lambda parameters to AbstractPythonPreprocessingFactory, whose create does the actual
 * work. PrepId.SOFT keeps it apart from the R-based variant.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.Map;

public class SoftImpFactory extends AbstractPythonPreprocessingFactory {
    @JsonCreator
    public SoftImpFactory(@JsonProperty("algName") String algName,
                          @JsonProperty("pthToScript") String pthToScript,
                          @JsonProperty("parameters") Map<String, Object> parameters) {
        super(algName, pthToScript, parameters);
    }

    public SoftImpFactory(String algName, String pthToScript, int nPcs, double lambda) {
        // Map.of rejects null values; the int and the double are boxed into the parameter map.
        super(algName, pthToScript, Map.of("nPcs", nPcs, "lambda", lambda));
    }

    public SoftImpFactory(int nPcs,double lambda) {
        // Defaults to the softimpute algorithm and the bundled Python script path.
        super("softimpute", "/python/python_preprocessor.py", Map.of("nPcs", nPcs, "lambda", lambda));
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        return super.create(data, outcome);
    }
    @Override
    protected String getName() {
        return "SoftImpute";
    }

    @Override
    protected PrepId getPrepId() {
        return PrepId.SOFT;
    }
}
