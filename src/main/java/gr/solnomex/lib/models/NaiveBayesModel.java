/*
 * Wraps a NaiveBayes classifier as a Model, passing each transformed sample to it for prediction.
 * The nested Attribute types give per-feature log-likelihoods: a discrete one looks up a stored
 * probability by category index, and a continuous one evaluates a Gaussian log density. The static
 * factories build either kind, and the Jackson subtype annotations let an attribute be restored by
 * its "type" name.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.naivebayes.NaiveBayes;

import java.io.Serializable;

public class NaiveBayesModel extends Model {

    private static final long serialVersionUID = -8073137055077543240L;

    @JsonProperty("nb")
    private final NaiveBayes nb;

    @JsonCreator
    public NaiveBayesModel(@JsonProperty("nb") NaiveBayes nb, @JsonProperty("transformer") VariableTransformer transformer) {
        super(transformer);
        this.nb = nb;
    }

    protected Prediction predict(Sample s) {
        // All scoring logic lives in the wrapped NaiveBayes; this class only adapts it to the
        // Model interface.
        return nb.predict(s);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(DiscreteAttribute.class), @JsonSubTypes.Type(ContinuousAttribute.class)})
    public static abstract class Attribute implements Serializable {

        private static final long serialVersionUID = 8513232923635221535L;

        // Returns a log value so that callers can add per-feature contributions instead of
        // multiplying probabilities.
        public abstract double eval(double x);
    }

    public static class DiscreteAttribute extends Attribute {

        private static final long serialVersionUID = 5834113451058392276L;

        @JsonProperty("thetas")
        private final double[] thetas;

        @JsonCreator
        public DiscreteAttribute(@JsonProperty("thetas") double[] thetas) {
            this.thetas = thetas;
        }

        public double eval(double x) {
            // The value is truncated to an int and used as an index, so it must be a category code
            // in the range 0 to thetas.length-1. A theta of zero gives negative infinity.
            return Math.log(thetas[(int) x]);
        }

    }

    public static class ContinuousAttribute extends Attribute {

        private static final long serialVersionUID = -7721355543745173317L;

        private final double m;
        /**
         * Not final, so setS can adjust it after construction.
         */
        private double s;

        private static final double LOGSQRT2PI = Math.log(Math.sqrt(2 * Math.PI));

        @JsonCreator
        public ContinuousAttribute(@JsonProperty("m") double m, @JsonProperty("s") double s) {
            this.m = m;
            this.s = s;
        }

        public double getM() { return m; }

        public double getS() {
            return s;
        }

        public void setS(double s) {
            this.s = s;
        }

        /**
         * Treats s as a variance. For m = 0, s = 1 and x = 1 the result is 0 - 0.919 - 0.5, about
         * -1.419. A value of s at or below zero gives a non-finite result.
         */
        public double eval(double x) {
            return -Math.log(Math.sqrt(s)) - LOGSQRT2PI
                    + (-Math.pow(x - m, 2) / (2 * s));
        }
    }

    public static Attribute makeDiscreteAttribute(double[] thetas) {
        return new DiscreteAttribute(thetas);
    }

    /**
     * The second argument becomes the field s, which eval uses as a variance.
     */
    public static Attribute makeContinuousAttribute(double mean, double std) {
        return new ContinuousAttribute(mean, std);
    }

    @Override
    public String toString() { return "Naive Bayes Model"; }
}
