/*
 * A prediction that is a single double value. Jackson stores the subclass name in a "type"
 * property and restores the right subclass from it. Ordering, equality and hashing all use this
 * value, and subclasses override the threshold and label methods.
 */
package gr.solnomex.lib.datavec.prediction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.Serializable;

/**
 * A Prediction is a double value.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(CategoricalPrediction.class), @JsonSubTypes.Type(Prediction.class), @JsonSubTypes.Type(SurvivalPrediction.class), @JsonSubTypes.Type(SVMPrediction.class)})
public class Prediction implements Comparable<Prediction>, Serializable {
	private static final long serialVersionUID = 6077391938249274568L;

	// Final, so subclasses must compute it before calling this constructor.
	protected final double prediction;

	@JsonCreator
	public Prediction(@JsonProperty("prediction") double prediction) {
		this.prediction = prediction;
	}

	public double getPrediction() {
		return this.prediction;
	}

	public double getPrediction(double threshold) {
		// The threshold has no effect at this level.
		return this.prediction;
	}

	public String getPredictionLabel(double threshold, VariableMetaData meta) {
		// Ignores both arguments and prints the raw number.
		return String.valueOf(this.prediction);
	}

	@Override
	public int compareTo(Prediction p) {
		// Double.compare treats NaN as equal to itself and orders -0.0 below 0.0.
		return Double.compare(this.prediction, p.prediction);
	}

	/**
	 * Checks equality
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		// Any subclass instance passes this test, and then this object's compareTo decides.
		if (!(o instanceof Prediction)) {
			return false;
		}
		final Prediction other = (Prediction) o;
		return this.compareTo(other) == 0;
	}

	public Prediction inversePrediction() {
		// Negation reverses the order that compareTo gives.
		return new Prediction(-this.prediction);
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Folds the 64-bit pattern into an int, the same way Double.hashCode does.
		hash = 47 * hash + (int) (Double.doubleToLongBits(this.prediction) ^ (Double.doubleToLongBits(this.prediction) >>> 32));
		return hash;
	}
}
