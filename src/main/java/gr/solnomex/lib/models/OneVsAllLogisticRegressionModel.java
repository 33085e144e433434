/*
 * Scores each class with its own independent sigmoid over a linear combination of the features,
 * one coefficient row per class, taken from the coefs array held by LinearModel. predict passes
 * these raw per-class probabilities through scaleProbabilities. Because the sigmoids are
 * independent, the raw values need not add up to one. The getRawResiduals overloads use the
 * unscaled probabilities to produce one-hot residuals for every class, stored class-major. The
 * overloads take either a Dataset, which the transformer processes, or raw Variable columns.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.math3.util.FastMath;

public class OneVsAllLogisticRegressionModel extends LinearModel implements Serializable {

    private static final long serialVersionUID = 3412345765487632978L;

    private final int nclasses;

    private final boolean constant;


    @JsonCreator
    public OneVsAllLogisticRegressionModel(VariableTransformer transformer, double[][] coefs, boolean constant) {
        super(coefs, transformer);
        // The class count comes from the number of coefficient rows, so every class needs its own
        // row.
        nclasses = coefs.length;
        this.constant = constant;
    }

    public Prediction predict(Sample s) {
        return new CategoricalPrediction(DescriptiveStatisticsUtils.scaleProbabilities(predictRawProbs(s), false));
    }

    private double[] predictRawProbs(Sample s) {
        double[] probs = new double[nclasses];
        // With an intercept, coefs[c][0] is the bias and feature n reads coefs[c][n+1]; without
        // one, feature n reads coefs[c][n].
        int offset = constant ? 1 : 0;
        int nvars = s.getNumVars();
        Indexing.rangeList(0, nclasses - 1).forEach(c -> {
            probs[c] = constant ? this.coefs[c][0] : 0.0;
            for (int n = 0; n < nvars; n++) {
                probs[c] += s.getValueAt(n) * this.coefs[c][n + offset];
            }
            // Logistic function of the class score: with an intercept of 0.5, a weight of 2 and x
            // = 1, the score is 2.5 and the probability is about 0.924.
            probs[c] = 1.0 / (1 + FastMath.exp(-probs[c]));
        });
        return probs;
    }


    @Override
    public String toString() { return "Ridge Logistic Regression OneVsAll Model"; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OneVsAllLogisticRegressionModel that = (OneVsAllLogisticRegressionModel) o;
        // Arrays.deepEquals compares the coefficient rows by content. The transformer is left out
        // of the comparison.
        return nclasses == that.nclasses && constant == that.constant && Arrays.deepEquals(coefs, that.coefs);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(nclasses, constant);
        result = 31 * result + Arrays.deepHashCode(coefs);
        return result;
    }

    public double[] getRawResiduals(Dataset data, Outcome outcome) {
        Sample[] samples = this.transformer.transform(data);
        Variable var = ((CategoricalOutcome) outcome).getData();
        // Sized from the outcome's sample count, while the stride and the loop use the dataset's
        // rows, so the two counts must be equal.
        double[] residuals = new double[var.getNumSamples() * nclasses];
        // Parallel rows write only their own slots, c*N+i, so threads never write to the same
        // element.
        Indexing.rangeList(0, data.getNumSamples() - 1).parallelStream().forEach(i -> {
            // Uses the unscaled per-class sigmoids, so each class's residual compares only with
            // its own binary target.
            double[] preds = predictRawProbs(samples[i]);
            for (int c = 0; c < nclasses; c++) {
                int curindex = c * samples.length + i;
                if ((int) var.getValueAt(i) == c) {
                    residuals[curindex] = 1.0 - preds[c];
                } else {
                    residuals[curindex] = -preds[c];
                }
            }
        });
        return residuals;
    }

    @JsonIgnore
    public double[] getRawResiduals(Variable[] data, Outcome outcome) {
        // The cast requires a CategoricalOutcome whose values are class indices starting at 0.
        Variable var = ((CategoricalOutcome) outcome).getData();
        double[] residuals = new double[var.getNumSamples() * nclasses];
        Indexing.rangeList(0, outcome.getNumSamples() - 1).parallelStream().forEach(i -> {
            // Builds row i from the i-th value of every column, in array order, without applying
            // the transformer.
            double[] sdata = Arrays.stream(data).mapToDouble(v -> v.getValueAt(i)).toArray();
            double[] preds = predictRawProbs(new Sample(new SimpleVectorData(sdata), new SampleMetaData("")));
            for (int c = 0; c < nclasses; c++) {
                int curindex = c * outcome.getNumSamples() + i;
                if ((int) var.getValueAt(i) == c) {
                    residuals[curindex] = 1.0 - preds[c];
                } else {
                    residuals[curindex] = -preds[c];
                }
            }
        });
        return residuals;
    }
}
