/*
 * Supplies the R code that an R-backed preprocessing parent runs to fit, apply and restore a
 * probabilistic PCA model from the pcaMethods package, reading the component count from the nPcs
 * parameter.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;

import java.util.Map;

public class PPCAPreprocessingFactory extends AbstractRPreprocessingFactory {
    @JsonCreator
    public PPCAPreprocessingFactory(@JsonProperty("parameters") Map<String, Object> parameters) {
        super(parameters);
    }

    public PPCAPreprocessingFactory(int nPcs) {
        super(Map.of("nPcs", nPcs));
    }

    /**
     * Seeds R with 1 both before the call and inside pca so repeated fits give the same model. It
     * turns centring and scaling off, and nPcs is inserted via %s, so a value of 3 becomes nPcs=3.
     */
    @Override
    protected String getFitScript(String dataVarName, String retVarName) {
        return String.format("set.seed(1)\n %s <- pcaMethods::pca(%s,method=\"ppca\",nPcs=%s,seed=1," +
                "center=FALSE,scale=NULL,completeObs=FALSE)\n", retVarName, dataVarName, parameters.get("nPcs"));
    }

    /**
     * Projects new data with the fitted model held in instVarName and keeps only the scores ($x);
     * the name array argument is not used in the script.
     */
    @Override
    protected String getTransformScript(String dataVarName, String retVarName, String instVarName, String nameArrayName) {
        return String.format("library(pcaMethods)\nset.seed(1)\n\n%s = predict(%s, %s)$x\n", retVarName, instVarName, dataVarName);
    }

    /**
     * Note the argument order: jstringName fills the first %s and loadedName the second. The
     * script parses the JSON, rebuilds a pcaRes object slot by slot from loaded$instance, puts it
     * back into instance and assigns the whole structure to loadedName.
     */
    @Override
    protected String getDeserScript(String loadedName, String jstringName) {
        return String.format("library(pcaMethods)\nloaded = jsonlite::fromJSON(%s)\n\nres = new(\"pcaRes\")\nres@scores = loaded$instance$scores\nres@loadings = loaded$instance$loadings\nres@R2cum = loaded$instance$R2cum\nres@method = loaded$instance$method\nres@missing = loaded$instance$missing\nres@nPcs = loaded$instance$nPcs\nres@nObs = loaded$instance$nObs\nres@nVar = loaded$instance$nVar\nres@sDev = loaded$instance$sDev\nres@center = loaded$instance$center\nres@centered <- loaded$instance$centered\nres@scale <- loaded$instance$scale\nres@scaled <- loaded$instance$scaled\nres@R2 <- loaded$instance$R2\n\nloaded$instance = res\n%s = loaded\n", jstringName, loadedName);
    }

    @Override
    protected String getName() {
        return "RPPCA";
    }

    @Override
    protected PrepId getPrepId() {
        return PrepId.RPPCA;
    }
}
