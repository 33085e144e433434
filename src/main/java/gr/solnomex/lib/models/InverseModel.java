/*
 * Wraps another model and returns the inverse of each of its predictions: it delegates predict and
 * calls inversePrediction on the result. The wrapper itself uses the identity transformer.
 */
package gr.solnomex.lib.models;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;

/**
 * This class is a wrapper class for a model that performs Inverse predictions.
 *
 */
public class InverseModel extends Model{

    private static final long serialVersionUID = 7976624928398561890L;
    private final Model model;

    /**
     * InverseModel's wrapped constructor
     */
    public InverseModel(Model model){
    	super(IdentityVariableTransformer.SINGLETON);
        this.model = model;
    }

    @Override
    public Prediction predict(Sample sample) {
    	return model.predict(sample).inversePrediction();
    }

}
