/*
 * Configures the Python-backed preprocessing of the parent class for PPCA imputation, supplying
 * its display name, PrepId.PPCA and a parameter map that carries the number of principal
 * components under the key nPcs.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.Map;

public class PPCAImpFactory extends AbstractPythonPreprocessingFactory {
    /**
     * Jackson constructor that passes the deserialised parameter map through as is.
     */
    @JsonCreator
    public PPCAImpFactory(@JsonProperty("algName") String algName, @JsonProperty("pthToScript") String pthToScript, @JsonProperty("parameters") Map<String, Object> parameters) {
        super(algName, pthToScript, parameters);
    }

    public PPCAImpFactory(String algName, String pthToScript, int nPcs) {
        super(algName, pthToScript, Map.of("nPcs", nPcs));
    }

    /**
     * Uses the default algorithm name "ppca" and the bundled script path; Map.of gives an
     * immutable single-entry map.
     */
    public PPCAImpFactory(int nPcs) {
        super("ppca", "/python/python_preprocessor.py", Map.of("nPcs", nPcs));
    }

    /**
     * Delegates unchanged to the parent's create.
     */
    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        return super.create(data, outcome);
    }

    @Override
    protected String getName() {
        return "PPCA imputation";
    }

    @Override
    protected PrepId getPrepId() {
        return PrepId.PPCA;
    }
}
