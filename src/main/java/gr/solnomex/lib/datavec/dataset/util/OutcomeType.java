/*
 * Lists the outcome kinds, each with the number of input columns it takes and a lowercase display
 * name.
 */
package gr.solnomex.lib.datavec.dataset.util;

import java.io.Serializable;

public enum OutcomeType implements Serializable {
	CATEGORICAL(1, "categorical"),
	ORDINAL(1, "ordinal"),
	CONTINUOUS(1, "continuous"),
	//SURVIVAL is odd... it takes two columns of input
	SURVIVAL(2, "survival");

	//region: Fields
	private final int numvars;
	private final String name;
	//endregion: Fields

	OutcomeType(int numvars, String name) {
		this.numvars = numvars;
		this.name = name;
	}

	/**
	 * Returns 2 for SURVIVAL and 1 for every other kind.
	 */
	public int numVars() {
		return numvars;
	}

	@Override
	public String toString() {
		return name;
	}


}
