/*
 * Holds two arrays of variable metadata, one for input variables and one for outcome variables. It
 * can be built by Jackson from JSON and is Java-serializable. The arrays are stored and returned
 * as given, so callers share them with this object.
 */
package gr.solnomex.lib.datavec.dataset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;

public class DatasetMetadata implements Serializable {

    private static final long serialVersionUID = 1214149666452472018L;

    private final VariableMetaData[] variableMetaDatas;

    private final VariableMetaData[] outcomeMetaDatas;

    /**
     * Jackson binds the JSON properties named here to the constructor parameters, and an absent
     * property arrives as null.
     */
    @JsonCreator

    public DatasetMetadata(@JsonProperty("variableMetadatas" ) VariableMetaData[] variableMetaDatas,
                           @JsonProperty("outcomeMetadatas") VariableMetaData[] outcomeMetaDatas) {

        this.variableMetaDatas = variableMetaDatas;
        this.outcomeMetaDatas = outcomeMetaDatas;

    }
    public  VariableMetaData[] getOutcomeMetaDatas() {

        return outcomeMetaDatas;

    }
    public  VariableMetaData[] getVariableMetaDatas () {

        return variableMetaDatas;

    }
}
