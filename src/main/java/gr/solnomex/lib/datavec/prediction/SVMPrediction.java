/*
 * A CategoricalPrediction whose scores count classifiers, holding its own reference to the same
 * score array. The predicted index, thresholds and compareTo are inherited unchanged, and equality
 * and hashing use the score of the predicted index.
 */
package gr.solnomex.lib.datavec.prediction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class SVMPrediction extends CategoricalPrediction {

	private static final long serialVersionUID = 84165228153214518L;

	/**
	 * Hides the parent's field of the same name; both fields hold the same array.
	 */
	protected final double[] scores;

	@JsonCreator
	public SVMPrediction(@JsonProperty("prediction") double prediction, @JsonProperty("scores") double[] scores) {
		super(prediction, scores);
		this.scores = scores;
	}

	public SVMPrediction(double[] scores) {
		super(scores);
		this.scores = scores;
	}

	/**
	 * Always equal to numClasses, because both fields reference one array.
	 */
	public int numClassifiers() {
		return this.scores.length;
	}

	@Override
	public double[] getScores() {
		return Arrays.copyOf(this.scores, this.scores.length);
	}

	@Override
	public double getScore(int i) {
		return this.scores[i];
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Same formula as the parent's hashCode, applied to the same array.
		hash = 71 * hash + Double.hashCode(this.scores[(int) this.prediction]);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final CategoricalPrediction other = (CategoricalPrediction) obj;
		// Uses the inherited compareTo, so equal scores at the predicted index are enough for
		// equality.
		return this.compareTo(other) == 0;
	}

}
