/*
 * Predicts from a sample's values with a trained libsvm model, using the same steps as SVMModel.
 * It keeps only the class count and outcome range instead of the outcome, so Jackson can write it
 * and rebuild it through the private creator. Regression outputs are rescaled onto the training
 * range. Classification returns probabilities from libsvm's estimates, raw pairwise decision
 * values, or sigmoid probabilities whose parameters come from addModelInfo before predict. A
 * negative sigmoid parameter makes that last path return a uniform distribution.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SVMPrediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

import java.util.Arrays;

import libsvm.svm_model;
import libsvm.svm_parameter;
import libsvm.util.svm;

public class SupportVectorModel extends Model {
    private static final long serialVersionUID = 2160256353877106884L;
    @JsonProperty("m")
    private final svm_model m;

    /**
     * Class count of a categorical outcome; -1 for regression, where it is unused.
     */
    @JsonProperty("nclasses")
    private final int nclasses;

    /**
     * Training outcome range for rescaling regression output; both 0 for categorical outcomes.
     */
    @JsonProperty("min")
    private final double min;
    @JsonProperty("max")
    private final double max;

    /**
     * Sigmoid parameters, one per class pair; null until addModelInfo or the creator sets them.
     */
    @JsonProperty("probsA")
    private double[] probsA = null;
    @JsonProperty("probsB")
    private double[] probsB = null;

    /**
     * Jackson rebuilds the model through this constructor, restoring the sigmoid parameters that
     * the public constructor leaves null.
     */
    @JsonCreator
    private SupportVectorModel(@JsonProperty("transformer") VariableTransformer transformer,
                               @JsonProperty("m") svm_model m,
                               @JsonProperty("nclasses") int nclasses,
                               @JsonProperty("min") double min,
                               @JsonProperty("max") double max,
                               @JsonProperty("probsA") double[] probsA,
                               @JsonProperty("probsB") double[] probsB) {
        super(transformer);

        this.m = m;
        this.nclasses = nclasses;
        this.min = min;
        this.max = max;
        this.probsA = probsA;
        this.probsB = probsB;
    }

    public SupportVectorModel(svm_model m, Outcome o, VariableTransformer transformer) {
        super(transformer);

        this.m = m;

        if (o instanceof CategoricalOutcome) {
            min = 0;
            max = 0;
            // Fixing the class count here lets predict size its probability arrays without keeping
            // the outcome.
            nclasses = ((CategoricalOutcome) o).nClasses();
        } else {
            nclasses = -1;
            // Non-categorical outcomes are cast to ContinuousOutcome, so other outcome kinds fail
            // here.
            min = DescriptiveStatisticsUtils.min(((ContinuousOutcome) o).getData().getDataCopy());
            max = DescriptiveStatisticsUtils.max(((ContinuousOutcome) o).getData().getDataCopy());
        }
    }

    @Override
    public Prediction predict(Sample sample) {
        double[] x = sample.getDataCopy();
        switch (m.param.svm_type) {
            // regression: rescale the prediction from [-1, 1] back to [min, max]
            case svm_parameter.EPSILON_SVR:
            case svm_parameter.NU_SVR:
                // With min 10 and max 30, raw outputs -1, 0 and 1 give 10, 20 and 30.
                return new Prediction(
                        ((new svm().svm_predict(m, x) + 1) / 2.0) * (max - min) + min
                );
            // classification
            case svm_parameter.C_SVC:
            case svm_parameter.NU_SVC: {
                if (m.param.probability == 1) {
                    double[] predprobs = new double[m.nr_class];
                    new svm().svm_predict_probability(m, x, predprobs);

                    // Every m.label entry must be below nclasses; slots that no label points to
                    // keep probability 0.
                    double[] probs = new double[nclasses];
                    for (int i = 0; i < predprobs.length; i++) {
                        probs[m.label[i]] = predprobs[i];
                    }
                    double svmpred = new svm().svm_predict(m, x);
                    CategoricalPrediction result = new CategoricalPrediction(probs);
                    double probpred = result.getPrediction();
                    // When the two disagree, each class gets (1 - p) / (n - 1), which still sums
                    // to 1: with n = 3, [0.6, 0.3, 0.1] becomes [0.2, 0.35, 0.45].
                    if (probpred != svmpred) {
                        double[] probs_scaled = new double[nclasses];
                        for (int i = 0; i < nclasses; i++) {
                            probs_scaled[i] = (1 - probs[i]) / (nclasses - 1);
                        }
                        return new CategoricalPrediction(probs_scaled);
                    } else {
                        return result;
                    }
                }

                if (m.nr_class == 2) {
                    double[] values = new double[1];
                    double prediction = new svm().svm_predict_values(m, x, values);

                    if (probsA != null && probsB != null) {
                        return predictProbablity(new SVMPrediction(prediction, values));
                    }

                    return new SVMPrediction(prediction, values);
                } else {
                    // One decision value per class pair: 3 classes give 3, and 4 give 6.
                    double[] values = new double[(m.nr_class * (m.nr_class - 1)) / 2];
                    double prediction = new svm().svm_predict_values(m, x, values);

                    if (probsA != null && probsB != null) {
                        return predictProbablity(new SVMPrediction(prediction, values));
                    }

                    return new SVMPrediction(prediction, values);
                }
            }
            default:
                assert false;
                throw new RuntimeException("Invalid SVM Model Parameter");
        }
    }

    /**
     * Needs non-null probsA and probsB with an entry per class pair; predict checks both for null
     * before calling.
     */
    public Prediction predictProbablity(SVMPrediction prediction) {
        // a negative sigmoid parameter yields a uniform distribution over the classes
        for (double probA : probsA) {
            if (probA < 0) {
                double[] probs = new double[nclasses];
                // With 4 classes each gets 0.25, while the decision-value prediction is kept as
                // the class.
                Arrays.fill(probs, 1.0d / nclasses);
                return new CategoricalPrediction(prediction.getPrediction(), probs);
            }
        }

        double[] dec_values = prediction.getScores();
        double[][] pairwise_prob = new double[m.nr_class][m.nr_class];

        final double min_prob = 1e-7;
        int k = 0;
        // k walks the pairs (0,1), (0,2), ..., (1,2) in the order libsvm writes the decision
        // values.
        for (int i = 0; i < m.nr_class; i++) {
            for (int j = i + 1; j < m.nr_class; j++) {
                // Clamping to [1e-7, 1 - 1e-7] keeps each pairwise probability strictly inside (0,
                // 1) before coupling.
                pairwise_prob[i][j] =
                        Math.min(Math.max(new svm().sigmoid_predict(dec_values[k], probsA[k], probsB[k]), min_prob), 1 - min_prob);
                pairwise_prob[j][i] = 1 - pairwise_prob[i][j];

                k++;
            }
        }

        double[] prob_estimates = new double[m.nr_class];
        new svm().multiclass_probability(m.nr_class, pairwise_prob, prob_estimates);

        int prob_max_idx = 0;
        // Ties go to the lowest index in the model's class order; m.label maps it, and each
        // estimate, to its class value.
        for (int i = 1; i < m.nr_class; i++) {
            if (prob_estimates[i] > prob_estimates[prob_max_idx]) {
                prob_max_idx = i;
            }
        }

        double[] probs = new double[nclasses];
        for (int i = 0; i < m.nr_class; i++) {
            probs[m.label[i]] = prob_estimates[i];
        }
        return new CategoricalPrediction(m.label[prob_max_idx], probs);
    }

    @Override
    public void addModelInfo(ModelTrainerInfo mti) {
        // Null keeps earlier parameters; any other info type fails the cast.
        if (mti == null)
            return;

        probsA = ((SVMModelTrainerInfo) mti).getProbsA();
        probsB = ((SVMModelTrainerInfo) mti).getProbsB();
    }

    @Override
    public String toString() {
        return "Support Vector Machine Model";
    }
}
