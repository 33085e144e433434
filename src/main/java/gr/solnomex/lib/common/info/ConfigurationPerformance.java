/*
 * Pairs a metric identifier with the raw value it scored for one configuration, and can be built
 * straight from a MetricData result.
 */
package gr.solnomex.lib.common.info;

import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.MetricData;

/**
 * Represents the performance of a ML configuration.
 *
 * @param metric the metric to get performance
 * @param valueUnadjusted the actual value of the metric
 */
public record ConfigurationPerformance(@JsonProperty("metric") String metric,
		@JsonProperty("valueUnadjusted") double valueUnadjusted) {
		/**
		 * Takes metricId() and getValue() from the result; a null argument throws
		 * NullPointerException.
		 */
		public static ConfigurationPerformance fromMetricData(MetricData metric) {
			return new ConfigurationPerformance(metric.metricId(), metric.getValue());
		}
}
