/*
 * Predicts a continuous value as a weighted sum of a sample's variables, optionally plus an
 * intercept stored as the first coefficient. It measures fit through raw residuals, observed minus
 * predicted. Residuals can come from a dataset run through the model's transformer or from raw
 * columns assembled into samples directly.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 *
 * Class representing a Linear Regression model, optionally with a constant term
 * stored as the first coefficient.
 *
 */
public class LinearRegressionModel extends LinearModel implements Serializable {

    private static final long serialVersionUID = 4506749885210949269L;
    @JsonProperty("constant")
    private final boolean constant;
    @JsonProperty("coef")
    private final double[] coef;

    /**
     * LinearRegressionModel's Constructor.
     * @param transformer variable transformer
     * @param constant add a constant
     * @param coef the coefficients
     */
    @JsonCreator
    public LinearRegressionModel(@JsonProperty("transformer") VariableTransformer transformer,
                                 @JsonProperty("constant") boolean constant,
                                 @JsonProperty("coef") double[] coef){
        super(coef, transformer);
        this.constant = constant;
        this.coef = coef;
    }

    /**
     * With constant set, coef[0] is the intercept and variable i uses coef[i+1]. Example: coef
     * {1,2,3} and sample {4,5} give 1 + 4*2 + 5*3 = 24. coef needs at least as many entries as the
     * variables plus the offset.
     */
    @Override
    public Prediction predict(Sample s) {
        int offset = constant ? 1 : 0;
        double pred = constant ? coef[0] : 0.0;
        for(int i = 0; i<s.getNumVars(); i++){
            pred += s.getValueAt(i)*coef[i+offset];
        }
        return new Prediction(pred);
    }

    @Override
    public String toString() {
        return "Ridge Linear Regression Model";
    }

    /**
     * Equality and hashCode both cover only the constant flag and the coefficients, which keeps
     * them consistent with each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LinearRegressionModel that = (LinearRegressionModel) o;
        return constant == that.constant &&
                Arrays.equals(coef, that.coef);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(constant);
        result = 31 * result + Arrays.hashCode(coef);
        return result;
    }

    /**
     * Transforms the dataset, scores each sample and subtracts the prediction from the observed
     * outcome at the same index. The outcome must be a ContinuousOutcome, or the cast throws
     * ClassCastException.
     */
    public double[] getRawResiduals(Dataset data, Outcome outcome){
        ContinuousOutcome cout = (ContinuousOutcome) outcome;
        Variable var = cout.getData();
        Sample[] samples = transformer.transform(data);
        double[] residuals = new double[cout.getNumSamples()];
        for (int i = 0; i<data.getNumSamples(); i++){
            double pred = predict(samples[i]).getPrediction();
            residuals[i] = var.getValueAt(i)-pred;
        }
        return residuals;
    }

    /**
     * Builds sample i from the i-th value of each column in array order, without applying the
     * transformer, so the columns must already match the coefficient order.
     */
    @JsonIgnore
    public double[] getRawResiduals(Variable[] data, Outcome outcome){
        ContinuousOutcome cout = (ContinuousOutcome) outcome;
        Variable var = cout.getData();
        double[] residuals = new double[cout.getNumSamples()];
        for (int i = 0; i<outcome.getNumSamples(); i++){
            double[] sampleData = new double[data.length];
            for (int j = 0; j<data.length; j++){
                sampleData[j] = data[j].getValueAt(i);
            }
            double pred = predict(new Sample(new SimpleVectorData(sampleData),new SampleMetaData(""))).getPrediction(); //TODO: Change SampleMetaData
            residuals[i] = var.getValueAt(i)-pred;
        }
        return residuals;
    }




}
