/*
 * A rule that keeps only a variable index; calling holds on it always throws, so no sample can be
 * routed through it.
 */
package gr.solnomex.lib.models.decisiontree;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NoSplittingRule extends SplittingRule {

	@JsonCreator
	public NoSplittingRule(@JsonProperty("variableIndex") int variable_idx) {
		super(variable_idx);
	}

	@Override
	public boolean holds( double x ) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
