/*
 * Holds one score per class and a predicted class index, which is either given directly or taken
 * as the index of the highest score. With exactly two classes, thresholded predictions look only
 * at the score of class 1. Ordering, equality and hashing all use the score of the predicted
 * class.
 */
package gr.solnomex.lib.datavec.prediction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.util.Arrays;

/**
 * A categorical prediction holds one score per class.
 */
public class CategoricalPrediction extends Prediction {

	private static final long serialVersionUID = 7192700215713849660L;

	/**
	 * Stored as passed, without a copy; getScores hands out copies.
	 */
	protected final double[] scores;

	@JsonCreator
	public CategoricalPrediction(@JsonProperty("prediction") double prediction, @JsonProperty("scores") double[] scores) {
		super(prediction);
		this.scores = scores;
	}

	public CategoricalPrediction(double[] scores) {
		// The argmax is computed in the super call because prediction is a final field in the base
		// class.
		super(getPrediction(scores));
		this.scores = scores;
	}

	/**
	 * Returns the first index with the highest score, so ties keep the lower index: {0.2, 0.5,
	 * 0.5} gives 1. An empty array returns 0.
	 */
	private static int getPrediction(double[] scores) {
		int value = 0;
		for (int i = 1; i < scores.length; i++)
			if (scores[i] > scores[value]) {
				value = i;
			}
		return value;
	}

	@Override
	public double getPrediction(double threshold) {
		if (this.numClasses() == 2) {
			// With two classes, only the score of class 1 is checked: scores {0.4, 0.6} give 1 at
			// threshold 0.5 and 0 at threshold 0.7. Other class counts ignore the threshold.
			return this.scores[1] >= threshold ? 1 : 0;
		}
		return this.prediction;
	}

	@Override
	public String getPredictionLabel(double threshold, VariableMetaData meta) {
		// The class index is passed to the metadata's value map as a double to get its label.
		return meta.getValueMap().mapValue(this.getPrediction(threshold));
	}

	public double getPrediction(double threshold, int curclass) {
		if (this.numClasses() == 2) {
			// -Double.MAX_VALUE marks that the chosen class did not reach the threshold.
			return this.scores[curclass] >= threshold ? curclass : -Double.MAX_VALUE;
		}
		return this.prediction;
	}

	public double getClassPrediction(double threshold, int curclass) {
		// Unlike the method above, this applies the threshold whatever the number of classes.
		return this.scores[curclass] >= threshold ? curclass : -Double.MAX_VALUE;
	}

	public int numClasses() {
		return this.scores.length;
	}

	public double getScore(int i) {
		return this.scores[i];
	}

	public double[] getScores() {
		return Arrays.copyOf(this.scores, this.scores.length);
	}

	@Override
	public int compareTo(Prediction p) {
		if (p instanceof CategoricalPrediction predCat) {
			// Compares the score of each side's predicted class, so {0.1, 0.9} and {0.9, 0.1}
			// compare as equal; other prediction types fall back to comparing the plain values.
			return Double.compare(this.scores[(int) this.prediction], predCat.scores[(int) p.prediction]);
		} else {
			return super.compareTo(p);
		}
	}

	@Override
	public Prediction inversePrediction() {
		double[] invscores = new double[this.scores.length];
		for (int i = 0; i < this.scores.length; i++) {
			// Negating makes the lowest original score the highest: {0.2, 0.8} becomes {-0.2,
			// -0.8}, which predicts class 0.
			invscores[i] = -this.scores[i];
		}
		return new CategoricalPrediction(invscores);
	}

	@Override
	public int hashCode() {
		int hash = 3;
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
		// Delegates to compareTo, so two predictions whose top scores are equal count as equal
		// even when the classes differ.
		return this.compareTo(other) == 0;
	}

}
