/*
 * Turns a fitted multinomial logistic model into class predictions and training residuals. One
 * flat coefficient array holds one block per class, each block an optional intercept followed by
 * one weight per variable. predict builds a linear score per class, converts the scores to
 * exponentials relative to their log-sum-exp, adds one extra entry from the negated log-sum, and
 * normalises the result through scaleProbabilities. The two getRawResiduals overloads run predict
 * on each row and return observed-minus-predicted values, laid out class by class. One overload
 * transforms a Dataset first; the other reads raw Variable columns.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.FastMath;

public class LogisticRegressionModel extends LinearModel implements Serializable {

    /**
     * Java serialization reads this id, so changing it breaks files already written by
     * Model.writeToFile.
     */
    private static final long serialVersionUID = 3400356284259298978L;

    /**
     * Flattened class-major coefficients: class c occupies coef[c*b .. c*b+b-1], where b is
     * nvars+1 with an intercept and nvars without one.
     */
    @JsonProperty("coef")
    private final double[] coef;


    @JsonProperty("nclasses")
    private final int nclasses;

    @JsonProperty("constant")
    private final boolean constant;

    /**
     * Passes the same array to the superclass and keeps its own reference, so predict and
     * getCoefficients read the values the superclass holds.
     */
    @JsonCreator
    public LogisticRegressionModel(@JsonProperty("transformer") VariableTransformer transformer, @JsonProperty("coef") double[] coef, @JsonProperty("nclasses") int nclasses, @JsonProperty("constant") boolean constant) {
        super(coef, transformer);
        this.coef = coef;
        this.nclasses = nclasses;
        this.constant = constant;
    }


    public Prediction predict(Sample s) {
        // One linear score per class; curp below gets one extra slot for the entry that has no
        // coefficient block of its own.
        double[] wx = new double[nclasses];
        double[] curp = new double[nclasses + 1];
        int nvars = s.getNumVars();
        if (constant) {
            // each class block holds the intercept followed by nvars coefficients
            for (int c = 0; c < wx.length; c++) {
                // With nvars = 2 the block stride is 3, so class 1 reads its intercept from
                // coef[3] and its weights from coef[4] and coef[5].
                wx[c] = this.coef[c * (nvars + 1)];
                for (int n = 0; n < nvars; n++) {
                    wx[c] += s.getValueAt(n) * this.coef[(c * (nvars + 1)) + (n + 1)];
                }
            }
        } else {
            for (int c = 0; c < wx.length; c++) {
                wx[c] = 0;
                for (int n = 0; n < nvars; n++) {
                    // Without an intercept the stride is exactly nvars, so class 1 with nvars = 2
                    // uses coef[2] and coef[3].
                    wx[c] += s.getValueAt(n) * this.coef[(c * nvars) + n];
                }
            }
        }
        // Subtracting the log-sum-exp before exponentiating keeps FastMath.exp from overflowing
        // when scores are large.
        double logsum = DescriptiveStatisticsUtils.logSumExp(wx);
        for (int c = 0; c < wx.length; c++) {
            curp[c] = FastMath.exp(wx[c] - logsum);
        }
        // The extra entry is exp(-logsum), the value a class with a fixed score of zero would get
        // on the same scale.
        curp[nclasses] = FastMath.exp(-logsum);
        return new CategoricalPrediction(DescriptiveStatisticsUtils.scaleProbabilities(curp, false));
    }

    @Override
    @JsonIgnore
    public double[][] getCoefficients() {
        // The block length is derived from the array size, so it includes the intercept slot when
        // constant is true; for example 6 coefficients over 2 classes give rows of length 3.
        int nvars = this.coef.length / this.nclasses;
        double[][] result = new double[this.nclasses][nvars];
        for (int c = 0; c < result.length; c++) {
            for (int n = 0; n < result[c].length; n++) {
                result[c][n] = this.coef[(c * nvars) + n];
            }
        }
        return result;
    }

    @Override
    public String toString() { return "Ridge Logistic Regression Model"; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogisticRegressionModel that = (LogisticRegressionModel) o;
        // Equality covers the class count, the intercept flag and the coefficient values; the
        // transformer is not compared.
        return nclasses == that.nclasses && constant == that.constant && Arrays.equals(coef, that.coef);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(nclasses, constant);
        // Arrays.hashCode hashes by content, which matches the Arrays.equals check in equals.
        result = 31 * result + Arrays.hashCode(coef);
        return result;
    }

    public double[] getRawResiduals(Dataset data, Outcome outcome) {
        // The model's own transformer turns the dataset into samples, so the input must be in the
        // form the model was trained on.
        Sample[] samples = this.transformer.transform(data);
        // The outcome must be a CategoricalOutcome, or the cast throws ClassCastException. Its
        // values are read as class indices.
        Variable var = ((CategoricalOutcome) outcome).getData();
        double[] residuals;
        if (nclasses>1) {
            // The array is sized from the outcome's sample count but filled over the dataset's
            // rows, so both counts must match.
            residuals = new double[var.getNumSamples() * nclasses];

            // Each parallel task writes only the slots for its own row i, so the shared array
            // needs no locking.
            IntStream.range(0, data.getNumSamples()).parallel().forEach(i -> {
                double[] preds = ((CategoricalPrediction) predict(samples[i])).getScores();
                for (int c = 0; c < this.nclasses; c++) {
                    if ((int) var.getValueAt(i) == c) {
                        // Class-major layout: with 100 rows, the residual of row 5 for class 2
                        // sits at index 205. It equals the one-hot target minus the predicted
                        // score.
                        residuals[c * data.getNumSamples() + i] = 1.0 - preds[c];
                    } else {
                        residuals[c * data.getNumSamples() + i] = -preds[c];
                    }
                }
            });
        }
        else {
            residuals = new double[var.getNumSamples()];
            for (int i = 0; i < data.getNumSamples(); i++) {
                // With a single coefficient block, each row gets one residual: the outcome value
                // minus the score at index 1.
                residuals[i] = var.getValueAt(i) - ((CategoricalPrediction) predict(samples[i])).getScore(1);
            }
        }
        return residuals;
    }

    @JsonIgnore
    public double[] getRawResiduals(Variable[] data, Outcome outcome) {
        Variable var = ((CategoricalOutcome) outcome).getData();
        double[] residuals;
        if (nclasses>1) {
            residuals = new double[var.getNumSamples() * nclasses];

            IntStream.range(0, outcome.getNumSamples()).parallel().forEach(i -> {
                // The lambda can read the loop index i directly because IntStream passes it in as
                // a parameter.
                double[] sdata1 = Arrays.stream(data).mapToDouble(v -> v.getValueAt(i)).toArray();
                double[] preds = ((CategoricalPrediction) predict(new Sample(new SimpleVectorData(sdata1), new SampleMetaData("")))).getScores();
                for (int c = 0; c < this.nclasses; c++) {
                    if ((int) var.getValueAt(i) == c) {
                        residuals[c * outcome.getNumSamples() + i] = 1.0 - preds[c];
                    } else {
                        residuals[c * outcome.getNumSamples() + i] = -preds[c];
                    }
                }
            });
        }
        else {
            residuals = new double[var.getNumSamples()];
            for (int i = 0; i < outcome.getNumSamples(); i++) {
                // The copy is needed because a lambda may capture only effectively final locals,
                // and the loop variable changes.
                int finalI = i;
                double[] sdata = Arrays.stream(data).mapToDouble(v -> v.getValueAt(finalI)).toArray();
                residuals[i] = var.getValueAt(i) - ((CategoricalPrediction) predict(new Sample(new SimpleVectorData(sdata), new SampleMetaData("")))).getScore(1);
            }
        }
        return residuals;
    }
}
