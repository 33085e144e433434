/*
 * Combines several trained models into one. predict asks every member model for its prediction on
 * the same sample and passes the array of results to the Bagger, which returns the single combined
 * Prediction. The members and the Bagger are fixed at construction, and Jackson supplies them
 * through the constructor.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.bagging.Bagger;

import java.util.Collection;

/**
 * Class representing an ensemble of Trained Models.
 * This class uses the given Bagger to obtain a Prediction through the Predictions of each Trained Model.
 *
 */
public class BaggedModel extends Model {

    private static final long serialVersionUID = 7976624928398561890L;
    /**
     * Member models, used in their collection's iteration order, which sets the order of entries
     * in the array given to the bagger.
     */
    @JsonProperty("models")
    private final Collection<Model> models;

    @JsonProperty("b")
    private final Bagger bagger;

    /**
     * BaggedModel's constructor.
     * Creates a BaggedModel based on the given models, Bagger and transformer.
     * @param models list of models to be ensembled
     * @param bagger the bagger used to ensemble the predictions
     * @param transformer the variable transformer
     */
    @JsonCreator
    public BaggedModel(@JsonProperty("models") Collection<Model> models, @JsonProperty("b") Bagger bagger, @JsonProperty("transformer") VariableTransformer transformer){
        super(transformer);
        this.models = models;
        this.bagger = bagger;
    }

    @Override
    public Prediction predict(Sample sample) {
        Prediction[] pred = new Prediction[models.size()];
        
        int i = 0;
        for(Model m : models) pred[i++] = m.predict(sample);

        return  bagger.bagPredictions(pred);
    }

    /**
     * Describes the ensemble by its first member only; an empty collection makes next() throw
     * NoSuchElementException.
     */
    @Override
    public String toString() {
        return "Bagged Model of: " + models.iterator().next();
    }

}
