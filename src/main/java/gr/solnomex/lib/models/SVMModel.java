/*
 * Wraps a trained libsvm model and turns each sample's values into a prediction. Regression
 * outputs are mapped from [-1, 1] onto the training outcome's range. Classification returns one of
 * three things: probabilities built from libsvm's own estimates, raw pairwise decision values, or
 * sigmoid probabilities. The sigmoid parameters arrive through addModelInfo, so it must run before
 * predict for that path. migrate hands the same libsvm model to SupportVectorModel.
 */
package gr.solnomex.lib.models;

import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SVMPrediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

import libsvm.svm_model;
import libsvm.svm_parameter;
import libsvm.util.svm;

@Deprecated
public class SVMModel extends Model {
    private static final long serialVersionUID = 2160256353877106884L;
    private final svm_model m;
    private final Outcome o;
    /**
     * Training outcome range used to rescale regression output; both stay 0 for categorical
     * outcomes.
     */
    private final double min;
    private final double max;

    /**
     * Sigmoid parameters, one per class pair in decision-value order; null until addModelInfo sets
     * them.
     */
    private double[] probsA = null;
    private double[] probsB = null;


    public SVMModel(svm_model m, Outcome o, VariableTransformer transformer) {
        super(transformer);
        this.m = m;
        this.o = o;

        if (o instanceof CategoricalOutcome) {
            min = 0;
            max = 0;
        } else {
            // Any non-categorical outcome is cast to ContinuousOutcome, so other outcome kinds
            // fail here.
            min = DescriptiveStatisticsUtils.min(((ContinuousOutcome) o).getData().getDataCopy());
            max = DescriptiveStatisticsUtils.max(((ContinuousOutcome) o).getData().getDataCopy());
        }
    }

    /**
     * probsA and probsB are not carried over, so the new model needs its own addModelInfo call.
     */
    public SupportVectorModel migrate() {
        return new SupportVectorModel(m, o, transformer);
    }

    @Override
    public Prediction predict(Sample sample) {
        double[] x = sample.getDataCopy();
        switch (m.param.svm_type) {
            // regression: rescale the prediction from [-1, 1] back to [min, max]
            case svm_parameter.EPSILON_SVR:
            case svm_parameter.NU_SVR:
                // With min 10 and max 30, a raw output of 0 gives 0.5 * 20 + 10 = 20.
                return new Prediction(
                        ((new svm().svm_predict(m, x) + 1) / 2.0) * (max - min) + min
                );
            // classification
            case svm_parameter.C_SVC:
            case svm_parameter.NU_SVC: {
                if (m.param.probability == 1) {
                    CategoricalOutcome co = (CategoricalOutcome) o;
                    double[] predprobs = new double[m.nr_class];
                    new svm().svm_predict_probability(m, x, predprobs);
                    int numvalues = co.getData().getMetaData().getNumValues();
                    double[] probs = new double[numvalues];
                    for(int i = 0; i < predprobs.length; i++) {
                        // predprobs follows libsvm's internal class order; m.label maps each slot
                        // to its class value, which must be below numvalues.
                        probs[m.label[i]] = predprobs[i];
                    }
                    double svmpred = new svm().svm_predict(m, x);
                    CategoricalPrediction result = new CategoricalPrediction(probs);
                    double probpred = result.getPrediction();
                    // On disagreement with svm_predict, each class gets (1 - p) / (n - 1), which
                    // still sums to 1: [0.6, 0.3, 0.1] becomes [0.2, 0.35, 0.45].
                    if(probpred != svmpred) {
                        double[] probs_scaled = new double[numvalues];
                        for(int i = 0; i < numvalues; i++) {
                            probs_scaled[i] = (1 - probs[i]) / (numvalues - 1);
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
                    // One decision value per class pair, so 4 classes give 6.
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
     * Callers must have set probsA and probsB with an entry per class pair; predict checks both
     * for null first.
     */
    public Prediction predictProbablity(SVMPrediction prediction) {
        double[] dec_values = prediction.getScores();
        double[][] pairwise_prob = new double[m.nr_class][m.nr_class];

        final double min_prob = 1e-7;
        int k = 0;
        // k walks the pairs (0,1), (0,2), ..., (1,2) in the order libsvm writes the decision
        // values.
        for (int i = 0; i < m.nr_class; i++) {
            for (int j = i + 1; j < m.nr_class; j++) {
                // Clamping keeps each pairwise probability strictly inside (0, 1) for the coupling
                // step.
                pairwise_prob[i][j] =
                        Math.min(Math.max(new svm().sigmoid_predict(dec_values[k], probsA[k], probsB[k]), min_prob), 1 - min_prob);
                pairwise_prob[j][i] = 1 - pairwise_prob[i][j];

                k++;
            }
        }

        double[] prob_estimates = new double[m.nr_class];
        new svm().multiclass_probability(m.nr_class, pairwise_prob, prob_estimates);

        int prob_max_idx = 0;
        // The strict comparison sends ties to the lowest index in the model's class order; m.label
        // maps it, and each estimate, to its class value.
        for (int i = 1; i < m.nr_class; i++) {
            if (prob_estimates[i] > prob_estimates[prob_max_idx]) {
                prob_max_idx = i;
            }
        }

        double[] probs = new double[((CategoricalOutcome) o).getData().getMetaData().getNumValues()];
        for (int i = 0; i < m.nr_class; i++) {
            probs[m.label[i]] = prob_estimates[i];
        }
        return new CategoricalPrediction(m.label[prob_max_idx], probs);
    }

    @Override
    public void addModelInfo(ModelTrainerInfo mti) {
        // Null leaves earlier parameters unchanged; any other info type fails the cast.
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
