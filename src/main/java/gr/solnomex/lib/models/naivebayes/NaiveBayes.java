/*
 * A trained naive Bayes classifier: for each class its log prior and one attribute per variable
 * giving the log likelihood of the variable's value. A missing value adds nothing.
 */
package gr.solnomex.lib.models.naivebayes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.models.NaiveBayesModel.Attribute;

import java.io.Serializable;

public class NaiveBayes implements Serializable {

    private static final long serialVersionUID = 2919482135262254011L;

    @JsonProperty("logPriors")
    private final double[] logPriors;

    /**
     * attributes[c][v] is the attribute of variable v given class c.
     */
    @JsonProperty("attributes")
    private final Attribute[][] attributes;

    @JsonCreator
    public NaiveBayes(@JsonProperty("logPriors") double[] logPriors,
                      @JsonProperty("attributes") Attribute[][] attributes) {
        this.logPriors = logPriors;
        this.attributes = attributes;
    }

    public Prediction predict(Sample s) {
        double[] scores = logPriors.clone();
        for (int c = 0; c < scores.length; c++) {
            for (int v = 0; v < attributes[c].length; v++) {
                double x = s.getValueAt(v);
                if (!Double.isNaN(x)) {
                    scores[c] += attributes[c][v].eval(x);
                }
            }
        }
        double max = DescriptiveStatisticsUtils.max(scores);
        double sum = 0;
        for (int c = 0; c < scores.length; c++) {
            scores[c] = Math.exp(scores[c] - max);
            sum += scores[c];
        }
        for (int c = 0; c < scores.length; c++) {
            scores[c] /= sum;
        }
        return new CategoricalPrediction(scores);
    }
}
