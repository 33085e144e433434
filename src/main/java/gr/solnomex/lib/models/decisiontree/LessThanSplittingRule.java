/*
 * A numeric splitting rule that holds when a value is at or below a threshold, with a small
 * tolerance so values a hair above it still count as equal. Jackson rebuilds it from the threshold
 * and the variable index.
 */
package gr.solnomex.lib.models.decisiontree;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.math3.util.FastMath;

public class LessThanSplittingRule extends SplittingRule {
	
	private static final long serialVersionUID = -2891188298041137440L;

	private final double threshold;
	
	@JsonCreator
	public LessThanSplittingRule( @JsonProperty("threshold") double thres, @JsonProperty("variableIndex") int variable_idx ) {
		super(variable_idx);
		threshold = thres;
	}
	
	public double getThreshold() {
		return threshold;
	}
	
	@Override
	public boolean holds( double x ) {
		// Values up to 1E-12 above the threshold also hold, so with threshold 3.0 the value
		// 3.0000000000005 goes to the true branch.
		return x < this.threshold || equals(x, this.threshold);
	}
	
	private boolean equals(double x, double y) {
		return FastMath.abs(x-y) <= 1E-12;
	}
	
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LessThanSplittingRule that = (LessThanSplittingRule) o;
        // The variable and the threshold are compared, the threshold exactly through
        // Double.compare; the tolerance used by holds plays no part here.
        return that.getVariableIndex() == getVariableIndex() && Double.compare(that.threshold, threshold) == 0;
    }

    @Override
    public int hashCode() {

        return Objects.hash(threshold);
    }
}
