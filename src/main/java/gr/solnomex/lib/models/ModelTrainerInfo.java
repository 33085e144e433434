/*
 * What a trainer learned beside the model itself, handed to Model.addModelInfo.
 */
package gr.solnomex.lib.models;

public interface ModelTrainerInfo {
}
