/*
 * Converts arrays of predictions into compact column-style records for JSON and back again. The
 * static fromPredictionArray looks only at the first element to choose the record type, and each
 * record has its own fromPredictionArray and toPredictions. On reading JSON, Jackson uses the
 * "type" name property to choose which record to build.
 */
package gr.solnomex.lib.datavec.prediction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(name = "binary", value=PredictionsCollection.Binary.class),
    @JsonSubTypes.Type(name = "multiclass", value=PredictionsCollection.Multiclass.class),
    @JsonSubTypes.Type(name = "svm", value=PredictionsCollection.SVM.class),
    @JsonSubTypes.Type(name = "numerical", value=PredictionsCollection.Numerical.class),
    @JsonSubTypes.Type(name = "survival", value=PredictionsCollection.Survival.class)
})
public interface PredictionsCollection {
    Prediction[] toPredictions();
    public static PredictionsCollection fromPredictionArray(Prediction[] predictions) {
        // Needs a non-empty array, because element 0 decides the type for all of them; an empty
        // array throws ArrayIndexOutOfBoundsException.
        var pred0 = predictions[0];
        // SVMPrediction has to be tested before CategoricalPrediction because it is a subclass of
        // it and would otherwise go to Binary or Multiclass.
        if(pred0 instanceof SVMPrediction) {
            return SVM.fromPredictionArray(predictions);
        } else if(pred0 instanceof CategoricalPrediction categorical) {
            // Exactly two scores selects the one-value-per-sample Binary form; any other count
            // keeps the full score rows.
            if(categorical.getScores().length == 2)
                return Binary.fromPredictionArray(predictions);
            else
                return Multiclass.fromPredictionArray(predictions);
        } else if(pred0 instanceof SurvivalPrediction) {
            return Survival.fromPredictionArray(predictions);
        } else {
            return Numerical.fromPredictionArray(predictions);
        }
    }
    // One double per sample instead of a score array.
    public static record Binary(@JsonProperty("probabilities") double[] probabilities) implements PredictionsCollection {
        @Override
        public Prediction[] toPredictions() {
            Prediction[] predictions = new Prediction[probabilities.length];
            for(int i = 0; i < predictions.length; i++) {
                // Rebuilds the scores as {p, 1-p}, so the stored value becomes the score of class
                // 0: 0.3 gives {0.3, 0.7}, which predicts class 1.
                predictions[i] = new CategoricalPrediction(new double[]{probabilities[i], 1-probabilities[i]});
            }
            return predictions;
        }
        public static Binary fromPredictionArray(Prediction[] predictions) {
            double[] doublePreds = new double[predictions.length];
            for(int i = 0; i < doublePreds.length; i++)
                doublePreds[i] = ((CategoricalPrediction) predictions[i]).getScore(0);
            return new Binary(doublePreds);
        }
    }
    public static record Multiclass(@JsonProperty("scores") double[][] scores) implements PredictionsCollection {
        @Override
        public Prediction[] toPredictions() {
            Prediction[] predictions = new Prediction[scores.length];
            for(int i = 0; i < predictions.length; i++) {
                // The one-argument constructor takes the argmax of the row as the predicted class.
                predictions[i] = new CategoricalPrediction(scores[i]);
            }
            return predictions;
        }
        public static Multiclass fromPredictionArray(Prediction[] predictions) {
            double[][] doublePreds = new double[predictions.length][];
            for(int i = 0; i < doublePreds.length; i++) {
                // getScores returns copies, so the record does not share arrays with the
                // predictions.
                doublePreds[i] = ((CategoricalPrediction)predictions[i]).getScores();
            }
            return new Multiclass(doublePreds);
        }
    }
    public static record SVM(@JsonProperty("scores") double[][] scores) implements PredictionsCollection {
        @Override
        public Prediction[] toPredictions() {
            Prediction[] predictions = new Prediction[scores.length];
            for(int i = 0; i < predictions.length; i++) {
                // Each row becomes an SVMPrediction again, so the type survives a round trip.
                predictions[i] = new SVMPrediction(scores[i]);
            }
            return predictions;
        }
        public static SVM fromPredictionArray(Prediction[] predictions) {
            double[][] doublePreds = new double[predictions.length][];
            for(int i = 0; i < doublePreds.length; i++) {
                // The cast works because SVMPrediction extends CategoricalPrediction, and
                // getScores runs SVMPrediction's override.
                doublePreds[i] = ((CategoricalPrediction)predictions[i]).getScores();
            }
            return new SVM(doublePreds);
        }
    }
    public static record Numerical(@JsonProperty("predictions") double[] predictions) implements PredictionsCollection {
        @Override
        public Prediction[] toPredictions() {
            Prediction[] preds = new Prediction[predictions.length];
            for(int i = 0; i < preds.length; i++) {
                // Wraps each value as a base Prediction; any subclass detail is lost.
                preds[i] = new Prediction(predictions[i]);
            }
            return preds;
        }
        public static Numerical fromPredictionArray(Prediction[] predictions) {
            double[] values = new double[predictions.length];
            for(int i = 0; i < values.length; i++) {
                values[i] = predictions[i].getPrediction();
            }
            return new Numerical(values);
        }
    }
    // Each sample has one value and one two-dimensional hazard matrix.
    public static record Survival(@JsonProperty("predictions") double[] predictions, @JsonProperty("hazards") double[][][] hazards) implements PredictionsCollection {
        @Override
        public Prediction[] toPredictions() {
            // The length comes from hazards, so the predictions array must be at least that long.
            Prediction[] preds = new Prediction[hazards.length];
            for(int i = 0; i < preds.length; i++) {
                // The constructor checks again for finite values and may transpose the matrix.
                preds[i] = new SurvivalPrediction(predictions[i], hazards[i]);
            }
            return preds;
        }

        public static Survival fromPredictionArray(Prediction[] predictions) {
            double[] doublePreds = new double[predictions.length];
            double[][][] hazards = new double[predictions.length][][];
            for(int i = 0; i < doublePreds.length; i++) {
                doublePreds[i] = predictions[i].getPrediction();
                // getHazard returns a 2x2 zero matrix when there is none, so after a round trip
                // such a prediction has that matrix instead of null.
                hazards[i] = ((SurvivalPrediction)predictions[i]).getHazard();
            }
            return new Survival(doublePreds, hazards);
        }
    }
}
