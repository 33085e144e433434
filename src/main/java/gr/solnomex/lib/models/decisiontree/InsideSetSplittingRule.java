/*
 * A splitting rule that sends a value to the true branch when its integer part is one of a fixed
 * set of codes.
 */
package gr.solnomex.lib.models.decisiontree;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.util.IntArraySet;

import java.util.Objects;

public class InsideSetSplittingRule extends SplittingRule {
	
	private static final long serialVersionUID = -1607385717201391883L;
	
	/** 
	 * The set of values evaluating to true
	 */
	private final IntArraySet set;
	
	@JsonCreator
	public InsideSetSplittingRule( @JsonProperty("set") IntArraySet set, @JsonProperty("variableIndex") int variable_idx ) {
		super(variable_idx);
		this.set = set;
	}
	
	public IntArraySet getSet() {
		return set;
	}

	@Override
	public boolean holds( double x ) {
		// The cast truncates toward zero, so 2.9 is tested as 2 and -0.5 as 0.
		return IntArraySet.contains(set, (int)x);
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsideSetSplittingRule that = (InsideSetSplittingRule) o;
        return that.getVariableIndex() == getVariableIndex() && Objects.equals(that.set, set);
    }

    @Override
    public int hashCode() {
        return Objects.hash(set);
    }

}
