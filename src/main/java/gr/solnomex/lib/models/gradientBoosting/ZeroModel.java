/*
 * Base for the constant or linear starting models of gradient boosting, holding their shared
 * state: a fixed prediction, a downscale factor, coefficients and per-sample starting values.
 * Jackson picks the concrete subclass from a type property that names one of the four registered
 * models.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.Model;

/**
 * A new subclass must also be listed here, or Jackson cannot map its type name back to a class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
	@JsonSubTypes.Type(LogisticZeroModel.class),
	@JsonSubTypes.Type(MultinomialZeroModel.class),
	@JsonSubTypes.Type(RegressionZeroModel.class),
	@JsonSubTypes.Type(SurvivalZeroModel.class)
	})
public abstract class ZeroModel extends Model {

	private static final long serialVersionUID = -3533009828881911502L;
	@JsonProperty("downscalefactor")
	protected double downscalefactor = 0.5;
	@JsonProperty("p")
	protected Prediction p;
	@JsonProperty("coef")
	protected double[] coef;
	@JsonProperty("zeroPreds")
	protected double[] zeroPreds;

	public ZeroModel(VariableTransformer transformer) {
		super(transformer);
	}

	// Ignored by Jackson so that the getter does not write a second copy of a field under another
	// property name.
	@JsonIgnore
	public Prediction getPrediction() {
		return p;
	}

	@JsonIgnore
	public double[] getZeroPreds() {
		return zeroPreds;
	}

	@Override
	public abstract Prediction predict(Sample sample); 
}
