/*
 * Summary of one feature: its category, type, name, statistics as JSON and column position.
 */
package gr.solnomex.lib.common;

public record FeatureInfo(String category, String type, String name, String statistics, int index) {
}
