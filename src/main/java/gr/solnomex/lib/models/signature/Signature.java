/*
 * The variables a trained model reads, by name and in the model's order, with the metadata of
 * each (metaVariables[i] describes variables[i]).
 */
package gr.solnomex.lib.models.signature;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;

public class Signature implements Serializable {

    private static final long serialVersionUID = -4650927317306428553L;

    private final String[] variables;
    private final VariableMetaData[] metaVariables;

    @JsonCreator
    public Signature(@JsonProperty("variables") String[] variables,
                     @JsonProperty("metaVariables") VariableMetaData[] metaVariables) {
        this.variables = variables;
        this.metaVariables = metaVariables;
    }

    public String[] getVariables() {
        return variables;
    }

    public VariableMetaData[] getMetaVariables() {
        return metaVariables;
    }

    /**
     * Keeps the signature's variables of the dataset, in signature order; a variable that the
     * dataset lacks is an error.
     */
    public Dataset filterByName(Dataset data) {
        int[] indices = data.getVariableIndices(variables);
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] < 0) {
                throw new IllegalArgumentException("Dataset does not contain signature variable " + variables[i]);
            }
        }
        return data.getVariableSubset(indices);
    }
}
