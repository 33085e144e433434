/*
 * Turns a model's predictions into one row of numbers per sample: the class probabilities for a
 * classification, the predicted value for a regression or a survival analysis.
 */
package gr.solnomex.fenrevel.app.results;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;

import java.util.Arrays;

public interface PredictionProcessor {

    double[][] getScoresUnlabeled(Prediction[] predictions);

    static PredictionProcessor newInstance(String analysisType) {
        switch (analysisType) {
            case "CLASSIFICATION":
                return predictions -> Arrays.stream(predictions)
                        .map(p -> ((CategoricalPrediction) p).getScores()).toArray(double[][]::new);
            case "REGRESSION":
            case "SURVIVAL":
                return predictions -> Arrays.stream(predictions)
                        .map(p -> new double[] { p.getPrediction() }).toArray(double[][]::new);
            default:
                throw new IllegalArgumentException("Unknown analysis type " + analysisType);
        }
    }
}
