/*
 * Holds a model known only by a parameter string and an integer hash of output data. It carries
 * the identity transformer and cannot score samples, because predict always throws
 * UnsupportedOperationException.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;

/**
 * Class representing a custom Trained Model.
 * This class does not support a predict method.
 *
 */
public class CustomModel extends Model{

    private static final long serialVersionUID = -3897856818321911502L;

    /**
     * Serialized model parameters, shown verbatim by toString.
     */
    private final String params;
    private final int dataOutHash;

    /**
     * Creates a CustomModel from its serialized parameters and the hash of its output data.
     * @param params the serialized String representing the parameters of the model
     * @param dataOutHash the hash of data out array
     */
    @JsonCreator
    public CustomModel(@JsonProperty("params") String params, @JsonProperty("dataOutHash") int dataOutHash) {
        super(IdentityVariableTransformer.SINGLETON);
        this.params = params;
        this.dataOutHash = dataOutHash;

    }

    /**
     * Every call throws UnsupportedOperationException, so code that scores samples through Model
     * cannot use this class.
     */
    @Override
    public Prediction predict(Sample sample) {
        throw new UnsupportedOperationException("Custom Model can not be trained!");
    }

    @Override
    public String toString() {
        return "Custom model with params: "+ params;
    }

}
