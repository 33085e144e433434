/*
 * Baseline model that ignores the sample and always returns one prediction fixed at construction.
 * That prediction is the class frequencies of a categorical outcome, the mean of a continuous one,
 * a constant value for survival outcomes, and null otherwise. Since no input is read, it uses the
 * identity transformer, and Jackson rebuilds it from the stored prediction alone.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SurvivalPrediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;

import java.util.Objects;
import java.util.stream.IntStream;

public class TrivialModel extends Model {
    private static final long serialVersionUID = -3533064941881911502L;

    /**
     * Shared by every call to predict, so callers receive this same instance each time.
     */
    @JsonProperty("p")
    private final Prediction p;

    @JsonCreator
    private TrivialModel(@JsonProperty("transformer") VariableTransformer transformer,
                         @JsonProperty("p") Prediction p) {
        super(transformer);
        this.p = p;
    }

    public TrivialModel(Outcome o) {
        super(IdentityVariableTransformer.SINGLETON);

        if (o instanceof CategoricalOutcome) {
            p = new CategoricalPrediction(
                    DescriptiveStatisticsUtils.probabilityMassFunction(((CategoricalOutcome) o).getData())
            );
        } else if (o instanceof ContinuousOutcome) {
            p = new Prediction(
                    DescriptiveStatisticsUtils.mean(((ContinuousOutcome) o).getData())
            );
        } else if (o instanceof SurvivalOutcome) {
            p = new SurvivalPrediction(9999.0);
        } else {
            // Other outcome kinds leave p null, so every predict returns null.
            p = null;
        }
    }

    /**
     * Builds pred_size slots that all hold the same p: 3 gives a three-element array of one shared
     * object, and 0 gives an empty array.
     */
    public Prediction[] predict(int pred_size) {
        return IntStream.range(0, pred_size).mapToObj(i -> p).toArray(Prediction[]::new);
    }

    @Override
    public Prediction predict(Sample sample) {
        return p;
    }

    @Override
    public String toString() {
        return "Trivial Model";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrivialModel that = (TrivialModel) o;
        // Two models are equal when their predictions are equal; the constant hashCode below stays
        // consistent with this.
        return Objects.equals(that.p, this.p);
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
