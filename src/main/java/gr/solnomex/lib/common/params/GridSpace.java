package gr.solnomex.lib.common.params;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Groups three string lists, one each for the preprocessing, feature selection and model
 * parameters.
 */
public record GridSpace(@JsonProperty("ppParams")List<String> ppParams,
						@JsonProperty("fsParams")List<String> fsParams,
						@JsonProperty("modelParams")List<String> modelParams) {}
