/*
 * Combines the predictions of the members of an ensemble into one by averaging: class
 * probabilities for categorical predictions, the predicted value otherwise.
 */
package gr.solnomex.lib.models.bagging;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SurvivalPrediction;

import java.io.Serializable;

public class Bagger implements Serializable {

    private static final long serialVersionUID = -5532846147390046247L;

    /**
     * Each prediction is divided by the count before it is added, so the sum is the mean; an empty
     * array fails at predictions[0]. The first prediction's kind picks the branch, and the
     * categorical branch casts every element.
     */
    public Prediction bagPredictions(Prediction[] predictions) {
        if (predictions[0] instanceof CategoricalPrediction first) {
            double[] scores = new double[first.numClasses()];
            for (Prediction p : predictions) {
                for (int i = 0; i < scores.length; i++) {
                    // Example: predictions scoring [0.8, 0.2] and [0.4, 0.6] add 0.4 + 0.2 and 0.1
                    // + 0.3, giving [0.6, 0.4].
                    scores[i] += ((CategoricalPrediction) p).getScore(i) / predictions.length;
                }
            }
            return new CategoricalPrediction(scores);
        }
        double mean = 0;
        for (Prediction p : predictions) {
            mean += p.getPrediction() / predictions.length;
        }
        // Only a survival first prediction keeps the survival kind for the averaged value.
        return predictions[0] instanceof SurvivalPrediction ? new SurvivalPrediction(mean) : new Prediction(mean);
    }
}
