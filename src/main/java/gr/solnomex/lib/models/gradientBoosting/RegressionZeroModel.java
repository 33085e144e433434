/*
 * A starting model for regression boosting that returns one constant prediction, the mean given at
 * construction, for every sample.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

public class RegressionZeroModel extends ZeroModel {
	
	/**
	 * Jackson constructor that restores the transformer, the prediction, the downscale factor, the
	 * coefficients and the per-sample values from JSON.
	 */
	@JsonCreator
	public RegressionZeroModel(@JsonProperty("downscalefactor") double downscalefactor,
							 @JsonProperty("p") Prediction p,
							 @JsonProperty("transformer") VariableTransformer t,
							 @JsonProperty("coef") double[] coef,
							 @JsonProperty("zeroPreds") double[] zeroPreds) {
		super(t);
		this.p = p;
		this.downscalefactor = downscalefactor;
		this.coef = coef;
		this.zeroPreds = zeroPreds;
	}
	/**
	 * 
	 * @param mean 
	 * 			the constant prediction of this model
	 */
	public RegressionZeroModel(double mean) {
		super(IdentityVariableTransformer.SINGLETON);
		// Unlike the categorical models, this one uses a plain Prediction that holds the single
		// mean value.
		this.p = new Prediction(mean);
	}
	
	@Override
	public Prediction predict(Sample sample) {
		return p;
	}
}
