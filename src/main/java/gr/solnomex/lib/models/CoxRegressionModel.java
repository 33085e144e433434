/*
 * Scores survival samples with a Cox model: the linear predictor from the coefficients is
 * exponentiated into a relative risk that scales a stored baseline hazard table. The table holds
 * event times in lambda0[0] and baseline values in lambda0[1], which has one more entry because
 * the first time is kept separately in time00. predict and the residual methods all read this
 * layout, and the residuals match each sample's observed time against it.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SurvivalPrediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.math3.util.FastMath;

/**
 * Class representing a Cox Regression Model.
 * A cox regression model is based on a coefficient vector of doubles and a lambda_0(t) function.
 * The predicted value is given as the cumulative hazard, computed from:
 * hazard = lambda_0(s) * exp(x * coef)
 * 
 * NOTE: the hazard can be infinite; in that case a very large prediction value is returned.
 *
 */
public class CoxRegressionModel extends LinearModel {

    private static final long serialVersionUID = 2998684847368033290L;
    @JsonProperty("coef")
    private final double[] coef;
    @JsonProperty("lambda0")
    private final double[][] lambda0;
    @JsonProperty("time00")
    private final double time00;

    @JsonCreator
    public CoxRegressionModel(@JsonProperty("time00") double time00,
                              @JsonProperty("coef") double[] coef,
                              @JsonProperty("lambda0") double[][] hazard_rate,
                              @JsonProperty("transformer") VariableTransformer transformer){
        super(coef, transformer);
        this.time00 = time00;
        this.coef = coef;
        this.lambda0 = hazard_rate;
    }

    /**
     * Builds the two-row layout from a table of [time, value] rows. Example:
     * {{0,0.1},{2,0.2},{5,0.3}} gives time00 = 0, lambda0[0] = {2,5} and lambda0[1] =
     * {0.1,0.2,0.3}. An empty table makes the first array allocation fail with
     * NegativeArraySizeException.
     */
    public CoxRegressionModel(@JsonProperty("coef") double[] coef,
                              @JsonProperty("lambda0") double[][] hazard_rate,
                              @JsonProperty("transformer") VariableTransformer transformer){
        super(coef, transformer);
        this.coef = coef;
        this.lambda0 = new double[2][];
        this.lambda0[0] = new double[hazard_rate.length-1];
        this.lambda0[1] = new double[hazard_rate.length];
        this.time00 = hazard_rate[0][0];
        for(int i=0;i<hazard_rate.length;i++){
            this.lambda0[1][i] = hazard_rate[i][1];
        }
        for(int i=1;i<hazard_rate.length;i++){
            this.lambda0[0][i-1] = hazard_rate[i][0];
        }
    }

    /**
     * Linear predictor: the dot product of the sample's values with coef, with no intercept term;
     * coef needs at least as many entries as the sample has variables.
     */
    private double cr_predict(Sample s){
        double result = 0.0;
        for(int i = 0; i<s.getNumVars(); i++){
            result += s.getValueAt(i)*coef[i];
        }
        return result;
    }

    /**
     * The first baseline value is skipped, so value i is scaled by risk and paired with event time
     * i-1. Example: lambda0[1] = {0.1,0.2,0.3} and a linear predictor of 0 give risk 1, hazards
     * {0.2,0.3}, a sum of 0.5 and a predicted value of 0.25, the mean over two event times. The
     * hazard rows reuse the model's own time array rather than a copy.
     */
    @Override
    public Prediction predict(Sample sample) {
        int event_no = lambda0[1].length - 1;
        double risk = FastMath.exp(cr_predict(sample));
        double chf = 0.0;
        double[][] hazard_ratio = new double[2][];
        hazard_ratio[1] = new double[event_no];
        hazard_ratio[0] = lambda0[0];
        for(int i = 1; i<lambda0[1].length;i++){
            hazard_ratio[1][i-1] = lambda0[1][i]*risk;
            chf += lambda0[1][i]*risk;
        }
        // A non-finite hazard at any time, for example when exp overflows, replaces the whole
        // result with the fixed value 9999.0 and no hazard table.
        for(int j = 0; j<hazard_ratio[1].length;j++){
            if(!Double.isFinite(hazard_ratio[1][j])) return new SurvivalPrediction(9999.0); //a big number which will be represented as infinite
        }
        return new SurvivalPrediction(chf/event_no, hazard_ratio);
    }

    /**
     * Martingale residual per sample: its event value minus the baseline value chosen for its
     * time, multiplied by exp of its linear predictor. Samples come from the transformer, while
     * time and event are read by the same index, so all three must share the dataset's sample
     * order.
     */
    @JsonIgnore
    public double[] getMartingaleResiduals(Dataset data, SurvivalOutcome outcome){
        Variable time = outcome.getTime();
        Variable event = outcome.getEvent();
        Sample[] samples = transformer.transform(data);

        int numsamples = data.getNumSamples();

        //Create full lambda0
        double[] lambda0full = new double[lambda0[1].length];
        lambda0full[0] = this.time00;
        System.arraycopy(lambda0[0], 0, lambda0full, 1, lambda0[0].length);

        //Choose the appropriate lambda0 time for each sample
        double[] lambda0_t = new double[numsamples];
        // Takes the first full time greater than the sample's time. Example: with full times
        // {0,2,5} and values {0.1,0.2,0.3}, time 3 stops at j = 2 and takes 0.2. Time -1 stops at
        // j = 0, is raised to idx 1 and takes 0.1. Time 7 matches nothing, so idx stays 0, becomes
        // 3 and takes 0.3.
        for(int i = 0; i<numsamples; i++){
            int idx = 0;
            for (int j = 0; j<lambda0full.length; j++){
                if(lambda0full[j]>time.getValueAt(i)){
                    idx = Math.max(1,j);
                    break;
                }
            }
            if(idx==0) idx=lambda0[1].length;
            lambda0_t[i] =  lambda0[1][idx-1]; // -1 because lambda has an extra element
        }

        double[] resid = new double[numsamples];
        //Calculate residuals for each sample
        for (int i = 0; i<numsamples; i++){
            double p = FastMath.exp(cr_predict(samples[i]));
            resid[i] = event.getValueAt(i) - lambda0_t[i]*p;
        }
        return resid;
    }

    /**
     * Computes the same residuals from raw columns. Each sample is assembled from the value at its
     * index in every Variable, without the transformer, so the columns must already be in
     * coefficient order.
     */
    @JsonIgnore
    public double[] getMartingaleResiduals(Variable[] data, Variable time, Variable event){
        int numsamples = time.getNumSamples();

        //Create full lambda0
        double[] lambda0full = new double[lambda0[1].length];
        lambda0full[0] = this.time00;
        System.arraycopy(lambda0[0], 0, lambda0full, 1, lambda0[0].length);

        //Choose the appropriate lambda0 time for each sample
        double[] lambda0_t = new double[numsamples];
        for(int i = 0; i<numsamples; i++){
            int idx = 0;
            for (int j = 0; j<lambda0full.length; j++){
                if(lambda0full[j]>time.getValueAt(i)){
                    idx = Math.max(1,j);
                    break;
                }
            }
            if(idx==0) idx=lambda0[1].length;
            lambda0_t[i] =  lambda0[1][idx-1]; // -1 because lambda has an extra element
        }

        double[] resid = new double[numsamples];
        //Calculate residuals for each sample
        IntStream.range(0, numsamples).forEach(index -> {
                    double[] sdata = Arrays.stream(data).mapToDouble(v -> v.getValueAt(index)).toArray();
                    double p = FastMath.exp(cr_predict(new Sample(new SimpleVectorData(sdata), new SampleMetaData("")))); //TODO: Create given SampleMetaDATA
                    resid[index] = event.getValueAt(index) - lambda0_t[index] * p;
                }
        );

        return resid;
    }

    /**
     * Turns each martingale residual r with event d into sign(r)*sqrt(-2(r + d*ln(d - r))),
     * overwriting the array in place; r = 0 maps to 0. Example: d = 1, r = 0.5 gives about 0.621,
     * and d = 0, r = -0.5 gives -1 because the log term is multiplied by zero.
     */
    @JsonIgnore
    public double[] getDevianceResiduals(Dataset data, SurvivalOutcome outcome){
        double[] resid = getMartingaleResiduals(data,outcome);
        Variable event = outcome.getEvent();
        for(int i = 0; i<resid.length; i++){
            double di = event.getValueAt(i);
            double ri = resid[i];
            resid[i] = ri==0?0:Math.signum(ri)*Math.sqrt(-2*(ri+di*Math.log(di-ri)));
        }
        return resid;
    }

    @JsonIgnore
    public double[] getDevianceResiduals(Variable[] data, SurvivalOutcome outcome){
        double[] resid = getMartingaleResiduals(data,outcome.getTime(), outcome.getEvent());
        Variable event = outcome.getEvent();
        for(int i = 0; i<resid.length; i++){
            double di = event.getValueAt(i);
            double ri = resid[i];
            resid[i] = ri==0?0:Math.signum(ri)*Math.sqrt(-2*(ri+di*Math.log(di-ri)));
        }
        return resid;
    }

    @Override
    public String toString() {
        return "Ridge Cox Regression Model";
    }

    /**
     * Compares time00 exactly and both arrays by content; the transformer is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoxRegressionModel that = (CoxRegressionModel) o;
        return time00 == that.time00 &&
                Arrays.equals(coef, that.coef) &&
                Arrays.deepEquals(lambda0, that.lambda0);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(coef);
        result = 31 * result + (int)(Double.doubleToLongBits(time00) ^ (Double.doubleToLongBits(time00) >>> 32));
        result = 31 * result + Arrays.deepHashCode(lambda0);
        return result;
    }
}
