/*
 * A test on the value of one variable that sends a sample to the true (left) or false (right)
 * branch of a decision tree. Jackson tells the rules apart by a "type" property.
 */
package gr.solnomex.lib.models.decisiontree;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(LessThanSplittingRule.class),
        @JsonSubTypes.Type(InsideSetSplittingRule.class),
        @JsonSubTypes.Type(NoSplittingRule.class)
})
public abstract class SplittingRule implements Serializable {

    private static final long serialVersionUID = 6178331652209428846L;

    private final int variableIndex;

    protected SplittingRule(int variableIndex) {
        this.variableIndex = variableIndex;
    }

    public int getVariableIndex() {
        return variableIndex;
    }

    public abstract boolean holds(double x);
}
