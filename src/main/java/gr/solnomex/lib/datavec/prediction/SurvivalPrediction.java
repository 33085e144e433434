/*
 * A survival prediction value with an optional matrix of times and hazards. The constructor
 * rejects non-finite values and stores the matrix with two rows, transposing it if needed.
 * Ordering, equality and the hash use only the value.
 */
package gr.solnomex.lib.datavec.prediction;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * A survival prediction is a double value with an optional hazard function.
 */
public class SurvivalPrediction extends Prediction {

	private static final long serialVersionUID = 7192700215713849660L;

	/**
	 * After ensureHazard, holds two rows when the input had two rows or two columns, or null when
	 * there is none.
	 */
	protected final double[][] hazard; // time, hazard

	@JsonCreator
	public SurvivalPrediction(@JsonProperty("prediction") double prediction, @JsonProperty("hazard") double[][] hazard) {
		super(prediction);
		// This check runs after super because the super call has to come first; it throws before
		// any hazard is stored.
		if (!Double.isFinite(prediction)) {
			throw new RuntimeException("The survival prediction is Infinite or NaN.");
		}
		this.hazard = this.ensureHazard(hazard);
		if (this.hazard != null) {
			// The hazard row is checked in the two-row form, after any transposition.
			for (double value : this.hazard[1]) {
				if (!Double.isFinite(value)) {
					throw new RuntimeException("The hazard function contains Infinite or NaN values.");
				}
			}
		}
	}

	public SurvivalPrediction(double prediction) {
		this(prediction, null);
	}

	public int numTimePoints() {
		// Returns the number of columns, or -1 when there is no matrix; a 3x2 input is transposed
		// to 2x3, giving 3.
		return this.hazard != null ? this.hazard[0].length : -1;
	}

	// Transposes the hazard matrix unless it already has two rows
	private double[][] ensureHazard(double[][] hazard) {
		if (hazard != null && hazard.length != 2) {
			// Sizes every row from hazard[0].length: a 3x2 input gives a 2x3 result whose first
			// row is the first column.
			double[][] ret = new double[hazard[0].length][hazard.length];
			for (int i = 0; i < hazard[0].length; i++) {
				for (int j = 0; j < hazard.length; j++) {
					ret[i][j] = hazard[j][i];
				}
			}
			return ret;
		}
		return hazard;
	}

	public double[][] getHazard() {
		// Gives a new 2x2 zero matrix instead of null when there is no hazard.
		return this.hazard != null ? this.hazard : new double[2][2];
	}

	public double[][] hazardCopy() {
		// Shallow copy that shares the row arrays; Arrays.copyOf throws NullPointerException when
		// hazard is null.
		return Arrays.copyOf(this.hazard, this.hazard.length);
	}

	@Override
	public int compareTo(Prediction p) {
		return super.compareTo(p);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Uses only the prediction value, as equals does.
		hash = 23 * hash + Double.hashCode(this.prediction);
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
		final SurvivalPrediction other = (SurvivalPrediction) obj;
		// Compares only the prediction values; the hazard matrices play no part.
		return this.compareTo(other) == 0;
	}

}
