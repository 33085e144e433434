package gr.solnomex.lib.common.info;

import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.params.ConfParams;

/**
 * Used to describe and help show the choices to the client.
 */
public record ModelTrainParamsInfo(@JsonProperty("type") ModelId id, @JsonProperty("params") ConfParams params, @JsonProperty("interpretable") boolean interpretable, @JsonProperty("description") String description){

}
