/*
 * Generates the R code text for the softImpute package: a fit script run once on training data and
 * a transform script that fills the missing entries using the fitted instance. Both read only the
 * rank and lambda entries of the parameter map.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;

import java.util.Map;

public class SoftImputePreprocessingFactory extends AbstractRPreprocessingFactory {
    @JsonCreator
    public SoftImputePreprocessingFactory(@JsonProperty("parameters") Map<String, Object> parameters) {
        super(parameters);
    }

    public SoftImputePreprocessingFactory(int rank,double lambda) {
        super(Map.of("rank", rank, "lambda", lambda));
    }
    @Override
    protected String getFitScript(String dataVarName, String retVarName) {
        // Fixes the R random seed so repeated fits agree. Parameters are inserted as text, so
        // rank=2 and lambda=0.5 give "ret = softImpute::softImpute(data, rank=2, lambda=0.5,
        // type='svd')", and a missing key becomes the literal null.
        return String.format("set.seed(1)\n%s = softImpute::softImpute(%s, rank=%s, lambda=%s, type='svd')\n",
                retVarName,
                dataVarName,
                parameters.get("rank"),
                parameters.get("lambda")
        );
    }

    @Override
    protected String getTransformScript(String dataVarName, String retVarName, String instVarName,String nameArrayName) {
        // softImpute::complete fills the missing cells of the data using the fitted instance named
        // by instVarName.
        return String.format("set.seed(1)\n" +
                        "\n" +
                        "%s = softImpute::complete(%s, %s)\n",
                retVarName, //retVarName
                dataVarName, //dataVarName
                instVarName //instanceVarName
        );
    }

    @Override
    protected String getName() {
        return "SoftImpute";
    }

    @Override
    protected PrepId getPrepId() {
        return PrepId.SOFTR;
    }
}
