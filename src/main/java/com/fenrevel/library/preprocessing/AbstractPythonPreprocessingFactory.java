/*
 * Fits a Python-based preprocessor. The dataset's values (one row per variable), names and
 * category lists go with the algorithm name and parameters to the script, which fits the
 * algorithm and writes back the fitted instance as bytes. The returned PythonPreprocessor hands
 * these bytes to the same script whenever it transforms data.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.external.ExternalCommand;
import com.fenrevel.library.external.ProcessPythonEngine;
import com.fenrevel.library.preprocessing.enums.TaskType;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.variable.Variable;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractPythonPreprocessingFactory extends PreprocessorFactory {

    /**
     * The value version() reports for every subclass that does not override it.
     */
    private static final int VERSION = 1;

    @JsonProperty("algName")
    protected final String algName;

    @JsonProperty("pthToScript")
    protected final String pthToScript;

    @JsonProperty("parameters")
    protected final Map<String, Object> parameters;

    @JsonCreator
    public AbstractPythonPreprocessingFactory(@JsonProperty("algName") String algName,
                                              @JsonProperty("pthToScript") String pthToScript,
                                              @JsonProperty("parameters") Map<String, Object> parameters) {
        this.algName = algName;
        this.pthToScript = pthToScript;
        this.parameters = parameters;
    }

    private static class PythonPrepFitArgs extends ExternalCommand {
        /**
         * Always the text "fit", which tells the script to fit rather than transform.
         */
        @JsonProperty("task_type") private final String taskType = TaskType.FIT.value();
        @JsonProperty("alg_name") private final String algName;
        @JsonProperty("parameters") private final Map<String, Object> parameters;
        /**
         * One row per variable, so row i belongs to names[i].
         */
        @JsonProperty("dataset") private final double[][] dataset;
        @JsonProperty("names") private final String[] names;
        @JsonProperty("vmaps") private final Map<String, String[]> vmaps;

        PythonPrepFitArgs(String algName, Map<String, Object> parameters, double[][] dataset,
                          String[] names, Map<String, String[]> vmaps) {
            super("PREP_FIT");
            this.algName = algName;
            this.parameters = parameters;
            this.dataset = dataset;
            this.names = names;
            this.vmaps = vmaps;
        }
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // With no variables nothing is sent to Python and no script is run; the identity
        // preprocessor passes data through unchanged.
        if (data.getNumVars() == 0)
            return new IdentityPreprocessor();
        Variable[] variables = data.asVariables();
        // Names are taken in the same variable order as the transposed data rows, keeping names
        // and rows aligned.
        String[] names = Arrays.stream(variables).map(Variable::getName).toArray(String[]::new);
        PythonPrepFitArgs args = new PythonPrepFitArgs(algName, parameters, data.getTransposedDataCopy(), names,
                AbstractRPreprocessingFactory.getVmapDict(variables));
        // The request goes to the script as a JSON string; a serialization failure surfaces as
        // IllegalStateException before any process starts, and the returned bytes are kept as the
        // fitted instance.
        byte[] instance = new ProcessPythonEngine().evalAsBytes(pthToScript, Json.writeAsStringOrThrow(args), 1);
        // The preprocessor keeps the script path and the bytes so that each later transform sends
        // them back to the same script.
        return new PythonPreprocessor(algName, instance, parameters, pthToScript, null);
    }

    @JsonIgnore
    protected abstract String getName();

    @JsonIgnore
    protected abstract PrepId getPrepId();

    @Override
    public PreprocessorParamsInfo info() {
        // The description comes from the subclass's id and name together with this factory's
        // parameters.
        return AbstractRPreprocessingFactory.info(getPrepId(), getName(), parameters);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractPythonPreprocessingFactory that = (AbstractPythonPreprocessingFactory) o;
        // The class check above makes two different subclasses unequal even with equal fields;
        // among factories of the same class, algorithm name, script path and parameters decide.
        return algName.equals(that.algName) && pthToScript.equals(that.pthToScript) && parameters.equals(that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(algName, pthToScript, parameters);
    }

    @Override
    public String toString() {
        return getName() + " with hyperparameters: " + parameters;
    }

    @Override
    public int version() {
        return VERSION;
    }
}
