/*
 * A starting model for survival boosting that works in log scale. It either holds one constant log
 * prediction, or, when built from coefficients and samples, uses a linear predictor offset by the
 * log of the downscale factor. In that case the predictor is precomputed for each given sample and
 * computed on demand for new ones. A null p selects the second mode.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.BinarizationVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

import org.apache.commons.math3.util.FastMath;

public class SurvivalZeroModel extends ZeroModel {
	
	@JsonCreator
	public SurvivalZeroModel(@JsonProperty("downscalefactor") double downscalefactor,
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

	public SurvivalZeroModel(double pred) {
		super(IdentityVariableTransformer.SINGLETON);
		// The constant is stored as a log, so a pred of 1.0 gives 0.0; a pred of zero gives
		// negative infinity and a negative one gives NaN.
		this.p = new Prediction(FastMath.log(pred));
	}
	
	public SurvivalZeroModel(double[] coef, Sample[] samples, BinarizationVariableTransformer maps) {
		super(maps);
		// A null p is what makes predict compute the linear predictor.
		p = null;
		this.coef = coef;
		zeroPreds = new double[samples.length];
		for (int i = 0; i < samples.length; ++i) {
			// downscalefactor is still the 0.5 default here, because this constructor never sets
			// it.
			zeroPreds[i] = cr_predict(samples[i]);
		}
	}
	
	// Linear predictor offset by the log of the downscale factor
	private double cr_predict(Sample s) {
		// With the default 0.5, the offset is about -0.693.
		double result = FastMath.log(downscalefactor);
		// coef must have at least getNumVars() entries, or the indexing throws.
		for(int i = 0; i < s.getNumVars(); ++i) {
			result += s.getValueAt(i) * coef[i];
		}
		return result;
	}
	
	@Override
	public Prediction predict(Sample sample) {
		if (p == null) return new Prediction(cr_predict(sample));
		return p;
	}
}
