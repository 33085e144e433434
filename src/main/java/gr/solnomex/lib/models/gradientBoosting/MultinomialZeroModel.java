/*
 * A starting model for multinomial boosting that answers every sample with one fixed categorical
 * prediction over the classes.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

public class MultinomialZeroModel extends ZeroModel {
	
	/**
	 * Used by Jackson to rebuild the model from JSON; each stored field, the transformer included,
	 * is set from its property.
	 */
	@JsonCreator
	public MultinomialZeroModel(@JsonProperty("downscalefactor") double downscalefactor,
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
	 * @param preds the predicted values at the beginning
	 */
	public MultinomialZeroModel(double[] preds) {
		// Built this way the model has no coefficients or per-sample values; the categorical
		// prediction wraps preds with 0.0 as its first argument.
		super(IdentityVariableTransformer.SINGLETON);
		this.p = new CategoricalPrediction(0.0, preds);
	}
	
	@Override
	public Prediction predict(Sample sample) {
		// The sample is ignored and the shared prediction object is returned as it is.
		return p;
	}
}
