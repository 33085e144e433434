/*
 * A constant starting model for logistic boosting: every sample gets the same categorical
 * prediction, built once from the initial values.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

public class LogisticZeroModel extends ZeroModel {
	
	/**
	 * Jackson entry point that restores every stored field, the transformer included, instead of
	 * falling back to the identity transformer.
	 */
	@JsonCreator
	public LogisticZeroModel(@JsonProperty("downscalefactor") double downscalefactor,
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
	 * @param preds 
	 * 			the initial predicted values
	 */
	public LogisticZeroModel(double[] preds) {
		// Here the transformer is the identity, coef and zeroPreds stay null, and downscalefactor
		// keeps the 0.5 default from the base class.
		super(IdentityVariableTransformer.SINGLETON);
		this.p = new CategoricalPrediction(0.0, preds);
	}
	
	@Override
	public Prediction predict(Sample sample) {
		// The same instance is returned for every sample, so all callers share it.
		return p;
	}
}
