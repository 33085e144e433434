package gr.solnomex.lib.common.info;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * DTO describing the execution of a single hyperparameter configuration.
 *
 * Contains the ML performance and pipeline parameters used.
 *
 */
public record HyperparamConfigurationExecutionInfo(@JsonProperty("preprocess") PreprocessorParamsInfo preprocess,
												   @JsonProperty("fs")FeatureSelectorParamsInfo fs,
												   @JsonProperty("model")ModelTrainParamsInfo model,
												   @JsonProperty("optMetric")ConfigurationPerformance optMetric,
												   @JsonProperty("durationMillis") long durationMillis,
												   @JsonProperty("is_dropped") boolean is_dropped) {}
