/*
 * Applies a fitted R preprocessing model, held as a serialized string, to a Dataset by running R
 * scripts in order on an REngine. The order is: deserialize the model, load the data, reorder
 * columns to the fitted order, apply the input-fix script and the transform script, then fold
 * dummy-coded categorical output back to level indices and rebuild a Dataset with the input's
 * metadata. Every step of one run shares R global variables such as jstring, loaded, data and
 * input_names, so the whole sequence runs inside synchronized(eng) and ends by wiping the R
 * workspace. postprocess runs the same path as preprocess, and construct returns its input
 * unchanged.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.external.REngine;
import com.fenrevel.library.external.RserveRengine;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DoubleDatasetBuilder;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

public class RPreprocessor extends Preprocessor {

    @JsonProperty("instance")
    private final String instance;
    @JsonProperty("transformScript")
    private final String transformScript;
    @JsonProperty("deserScript")
    private final String deserScript;

    @JsonCreator
    public RPreprocessor(@JsonProperty("instance") String instance,
                         @JsonProperty("transformScript") String transformScript,
                         @JsonProperty("deserScript") String deserScript,
                         @JsonProperty("supplementaryMetaData") Map<String, Set<VariableMetaData>> supplementaryMetaData)
    {
        this.instance = instance;
        this.transformScript = transformScript;
        this.deserScript = deserScript;
        this.supplementaryMetaData = supplementaryMetaData;
    }

    /**
     * res holds one row per variable, because the caller loads a transposed matrix, so res.length
     * is the variable count and res[0].length the sample count; an empty res fails at res[0]. Row
     * i must match variable i of data, which the match on input_names guarantees.
     */
    protected Dataset buildDataset(double[][] res, Dataset data) {
        DoubleDatasetBuilder builder = new DoubleDatasetBuilder(res[0].length, res.length);
        for (int i = 0; i < res.length; i++) {
            builder.setVariable(i, res[i]);
            VariableMetaData vmeta = data.getVariable(i).getMetaData();
            // A ContinuousVariable stays CONTINUOUS; any other variable becomes CATEGORICAL with
            // more than two values (e.g. 3 levels) and BINARY otherwise (e.g. 2 levels).
            builder.setVariableType
                    (i, data.getVariable(i) instanceof ContinuousVariable ? VariableType.CONTINUOUS : vmeta.getNumValues() > 2 ? VariableType.CATEGORICAL : VariableType.BINARY);
            builder.setVariableMetaData(i, vmeta);
        }
        builder.setMetaVariables(data.getMetaVariables());
        return builder.setSampleMetaDatas(data.getSampleMetaData()).build();
    }

    /**
     * Builds R code that copies the result as is when catinds is empty; otherwise the first
     * dummylength columns of the result are the dummy blocks of all categorical variables, whose
     * width is the sum of their level counts. For two categorical variables with 3 and 2 levels,
     * dummylength is 5 and the blocks are columns 1:3 and 4:5. For each row, the column holding
     * the block's maximum, minus 1, gives a 0-based level, so (0.1, 0.7, 0.2) yields level 1. The
     * columns are then interleaved back into the original variable order, and %%in%% becomes R's
     * %in% after formatting.
     */
    private String fixRetDataScript(String impDataVarName, String retVarName, String nameArrayName, String vmapsVarName){
        return String.format("if(length(catinds) == 0) {\n" +
                "    %s = %s\n" +
                "} else {\n" +
                "    dummylength = 0\n" +
                "    varnames = %s\n" +
                "    vmaps = %s\n" +
                "    for(i in catinds){\n" +
                "        dummylength = dummylength + length(vmaps[[varnames[i]]])\n" +
                "    }\n" +
                "    imputed = %s\n" +
                "    imputedcat = imputed[,1:dummylength, drop = FALSE]\n" +
                "    imputed = imputed[,-(1:dummylength), drop = FALSE]\n" +
                "\n" +
                "    iter=1\n" +
                "    catToOrig = NULL\n" +
                "    for(i in catinds){\n" +
                "      curRange = iter:(iter+length(vmaps[[varnames[i]]])-1)\n" +
                "      curcol = NULL\n" +
                "      for(j in 1:dim(imputedcat)[1]){\n" +
                "        curcol = rbind(curcol,which(imputedcat[j,curRange] == max(imputedcat[j,curRange]), arr.ind = TRUE))\n" +
                "      }\n" +
                "      catToOrig = cbind(catToOrig, curcol-1)\n" +
                "      iter = iter+length(curRange)\n" +
                "    }\n" +
                "\n" +
                "    retArr = matrix(,nrow=dim(imputed)[1], ncol=length(varnames))\n" +
                "    catiter = 1\n" +
                "    contiter = 1\n" +
                "    for(i in 1:ncol(retArr)){\n" +
                "      if(i %%in%% catinds){\n" +
                "        retArr[,i] = catToOrig[,catiter]\n" +
                "        catiter = catiter+1\n" +
                "      } else {\n" +
                "        retArr[,i] = imputed[,contiter]\n" +
                "        contiter = contiter+1\n" +
                "      }\n" +
                "    }\n" +
                "\n" +
                "    %s = retArr\n" +
                "}\n",retVarName, impDataVarName, nameArrayName, vmapsVarName, impDataVarName, retVarName);
    }

    @Override
    public Dataset preprocess(Dataset data) {
        // Opens a new RserveRengine on each call.
        return preprocess(data, new RserveRengine());
    }

    @JsonIgnore
    public double[] getExplainedVariance(boolean isppca, REngine eng) {
        double[] res;
        try {
            synchronized (eng) {
                eng.put("jstring", instance);
                eng.eval(deserScript);
                if (isppca) {
                    eng.eval("vals <- loaded$instance@R2");
                } else {
                    eng.eval("vals <- loaded$instance$d");
                }
                res = eng.loadVector("vals");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("null prep fit response");
        }
        double sum = 0;
        for (double re : res) {
            sum += re;
        }
        for (int i = 0; i < res.length; i++) {
            res[i] = res[i] / sum;
        }
        return res;
    }

    @Override
    public Dataset preprocess(Dataset data, REngine eng) {
        Variable[] variables = data.asVariables();
        String[] names = Arrays.stream(variables).map(Variable::getName).toArray(String[]::new);
        double[][] res;
        try {
            synchronized (eng) {
                eng.put("jstring", instance);
                eng.eval(deserScript);
                eng.put("data", data.getDataCopy());
                // Missing values arriving as NaN are turned into R's NA so the R scripts treat
                // them as missing.
                eng.eval("data[data==\"NaN\"] = NA");
                eng.put("input_names", names);
                // Reorders and selects the input columns into the order the model was fitted with,
                // matched by name.
                eng.eval("data = data[, match(loaded$names, input_names), drop = FALSE]");
                eng.eval(AbstractRPreprocessingFactory.fixInpDataScript("data", "dsep", "loaded$names", "loaded$vmaps"));
                eng.eval(transformScript);
                eng.eval(fixRetDataScript("imputationResult", "finalResult", "loaded$names", "loaded$vmaps"));

                // Restores the caller's column order, then transposes so that each row is one
                // variable, as buildDataset expects.
                res = eng.loadMatrix("t(finalResult[, match(input_names, loaded$names), drop = FALSE])");
                // Runs while still holding the lock, so the next user of this engine starts with
                // an empty workspace.
                cleanUp(eng);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("null prep fit response");
        }
        return buildDataset(res, data);
    }

    /**
     * Removes every global R object and runs R's gc; a failure here is only printed, so an already
     * computed result is still returned.
     */
    private void cleanUp(REngine rEngine) {
        try {
            rEngine.eval("rm(list = ls())");
            rEngine.eval("gc()");
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dataset postprocess(Dataset data) {
        return postprocess(data, new RserveRengine());
    }

    @Override
    public Dataset postprocess(Dataset data, REngine eng) {
        return preprocess(data, eng);
    }

    @Override
    public Dataset construct(Dataset data) {
        return data;
    }
}
