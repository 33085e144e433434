/*
 * Fits an R-based preprocessor. The dataset's values, variable names and category lists are pushed
 * into an R engine, and categorical columns are expanded into indicator columns. A
 * subclass-supplied fit script then runs on the expanded data, and the fitted instance is bundled
 * with the names and category lists into one JSON string. The returned RPreprocessor receives that
 * JSON, a subclass transform script and a JSON-loading script, so the fitted state can be reloaded
 * when transforming later data. The engine stays locked for the whole fit, and after a successful
 * fit its workspace is emptied.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.external.REngine;
import com.fenrevel.library.external.RserveRengine;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.variable.util.VariableUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.script.ScriptException;

public abstract class AbstractRPreprocessingFactory extends PreprocessorFactory {

    /**
     * Hyperparameters by key. info and toString call toString on every value, so values are
     * expected to be non-null.
     */
    @JsonProperty("parameters")
    protected final Map<String, Object> parameters;

    private static final int VERSION = 1;

    @JsonCreator
    public AbstractRPreprocessingFactory(@JsonProperty("parameters") Map<String, Object> parameters){
        this.parameters = parameters;
    }

    /**
     * Must return R code that reads the expanded matrix named inputName and assigns the fitted
     * object to outputName; create calls it with "dsep" and "res".
     */
    @JsonIgnore
    protected abstract String getFitScript(String inputName, String outputName);

    /**
     * create calls this with "dsep", "imputationResult", "loaded$instance" and "loaded$names"; the
     * last two refer to fields of the object built by getDeserScript.
     */
    @JsonIgnore
    protected abstract String getTransformScript(String inputName, String outputName, String instanceName, String namesName);

    /**
     * Maps each categorical variable's name to its original category values; other variables are
     * skipped. The value map at index i is taken to belong to variables[i]. For example, [age
     * numeric, color categorical {red, blue}] gives {color: [red, blue]}.
     */
    @JsonIgnore
    public static Map<String,String[]> getVmapDict(Variable[] variables){
        ValueMap[] valuemaps = VariableUtils.getValueMaps(variables);
        Map<String,String[]> vmaps = new HashMap<>();
        for(int i = 0; i < variables.length; i++){
            if(variables[i] instanceof CategoricalVariable){
                vmaps.put(variables[i].getName(), ((CategoricalValueMap)valuemaps[i]).getOriginalValues());
            }
        }
        return vmaps;
    }



    @Override
    public Preprocessor create(Dataset data, Outcome outcome){
        // Without an explicit engine, each call uses a new RserveRengine.
        return create(data, outcome, new RserveRengine());
    }

    @JsonIgnore
    protected String getDeserScript(String loadedName, String jstringName){
        return String.format("%s = jsonlite::fromJSON(%s)\n", loadedName, jstringName);
    }

    // R script that replaces each categorical column with one indicator column per category
    public static String fixInpDataScript(String dataVarName, String retVarName, String nameArrayName, String vmapsName){
        // Categorical columns hold codes 0..k-1; each becomes k columns that are 1 where the code
        // matches and 0 otherwise. These dummy columns come first, in column order, followed by
        // the untouched columns. For example, with names [a, c] and c having 3 categories, row
        // (2.5, 1) becomes (0, 1, 0, 2.5). %% yields a literal % after formatting.
        return String.format("""
                        catinds = numeric(0)
                        x_data = %s
                        
                        varnames = %s
                        vmaps = %s
                        
                        for(i in 1:ncol(x_data)) {
                            if(varnames[i] %%in%% names(vmaps)){
                                catinds <- c(catinds, i)
                            }
                        }
                        
                        if(length(catinds) != 0){
                            xdummy = NULL
                            for(i in catinds){
                                for(val in 0:(length(vmaps[[varnames[i]]])-1)){
                                    xdummy = cbind(xdummy, as.numeric(x_data[,i]==val))
                                }
                            }
                            %s = cbind(xdummy, x_data[,-catinds, drop = FALSE])
                        } else {
                            %s = x_data
                        }
                        """, dataVarName, nameArrayName, vmapsName, retVarName, retVarName);
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome, REngine eng) {

        // With no variables, an identity preprocessor is returned and R is never called.
        if (data.getNumVars() == 0)
            return new IdentityPreprocessor();
        double[][] alldata = data.getDataCopy();
        Variable[] variables = data.asVariables();

        // Names keep variable order, because the R script matches names[i] to column i.
        String[] names = Arrays.stream(variables).map(Variable::getName).toArray(String[]::new);
        Map<String, String[] > vmaps = getVmapDict(variables);


        String json;

        try {
            // Every step shares global R variables (data, names, vmaps, dsep, res), so interleaved
            // fits on one engine would overwrite each other.
            synchronized (eng) {
                eng.put("data", alldata);
                // Missing values arrive as NaN; they are turned into R's NA.
                eng.eval("data[data==\"NaN\"] = NA");

                eng.put("names", names);
                // vmaps is filled one entry per categorical variable, keyed by name, through the
                // temporary tmpArr.
                eng.eval("vmaps <- list()");
                for (Map.Entry<String, String[]> map : vmaps.entrySet()) {
                    eng.put("tmpArr", map.getValue());
                    // escape the name so it stays inside the R string literal
                    String key = map.getKey().replace("\\", "\\\\").replace("\"", "\\\"");
                    eng.eval(String.format("vmaps[[\"%s\"]] <- tmpArr", key));
                }

                // The expanded matrix is stored in dsep, the name the fit script reads.
                eng.eval(fixInpDataScript("data", "dsep", "names", "vmaps"));

                eng.eval(this.getFitScript("dsep", "res"));
                // Bundles the fit result with names and vmaps so the transform side can rebuild
                // the same expansion. auto_unbox writes length-one vectors as scalars, and
                // digits=20 keeps numeric precision.
                eng.eval("""
                        l <- list(instance=res,names=names,vmaps=vmaps)
                        res <- jsonlite::toJSON(l,force=TRUE,auto_unbox=TRUE,pretty=FALSE,digits=20)
                        """);
                json = eng.loadString("res");
                // Removing every R variable and collecting garbage means the next fit on this
                // engine starts from an empty workspace.
                cleanUp(eng);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("null prep fit response");
        }

        // One set is shared by every map entry, so each name maps to the full collection of
        // metadata gathered.
        Set<VariableMetaData> supl = new HashSet<>();
        Map<String, Set<VariableMetaData>> ret = new HashMap<>();
        for (Variable v : variables) {
            // A variable whose parentOrName equals its own name records its own metadata.
            // Otherwise the metadata of the variable with that other name is recorded, and only if
            // that variable is in the dataset.
            String name = v.getMetaData().parentOrName();
            if (name.equals(v.getName())) {
                supl.add(v.getMetaData());
                ret.put(name, supl);
            } else {
                if (data.getVariableIndex(name) >= 0) {
                    supl.add(data.getVariable(name).getMetaData());
                    ret.put(name, supl);
                }
            }
        }
        return new RPreprocessor(json, this.getTransformScript("dsep", "imputationResult", "loaded$instance", "loaded$names"), this.getDeserScript("loaded", "jstring"), ret);
    }

    /**
     * Failures here are only printed, so a fit that already produced its JSON is not lost.
     */
    private void cleanUp(REngine rEngine) {
        try {
            rEngine.eval("rm(list = ls())");
            rEngine.eval("gc()");
        } catch (ScriptException e) {
            e.printStackTrace();
        }
    }

    @JsonIgnore
    protected abstract String getName();

    @JsonIgnore
    protected abstract PrepId getPrepId();

    @Override
    public PreprocessorParamsInfo info() {
        return info(getPrepId(), getName(), parameters);
    }

    static PreprocessorParamsInfo info(PrepId prepId, String name, Map<String, Object> parameters) {
        // Type is the subclass name, followed by each parameter as a string.
        ConfParams.Builder builder = ConfParams.builder().add("type", name);
        for (Map.Entry<String, Object> e : parameters.entrySet())
            builder.add(e.getKey(), e.getValue().toString());
        return new PreprocessorParamsInfo(prepId, builder.build());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractRPreprocessingFactory that = (AbstractRPreprocessingFactory) o;
        // Equal only for the same class, name and parameter map.
        return getName().equals(that.getName()) && parameters.equals(that.parameters);
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, since equal factories share a name.
        return Objects.hash(getName());
    }

    @Override
    public String toString() {
        // For example, parameters {k=5, m=2} give "X with hyperparameters: k = 5, m = 2", with the
        // trailing comma removed. With no parameters, the text ends at the colon.
        StringBuilder ret = new StringBuilder(getName() + " with hyperparameters:");
        for (String key : parameters.keySet())
            ret.append(" ").append(key).append(" = ").append(parameters.get(key).toString()).append(",");
        if (ret.toString().endsWith(","))
            ret = new StringBuilder(ret.substring(0, ret.length() - 1));
        return ret.toString();
    }

    @Override
    public int version(){
        return VERSION;
    }
}
