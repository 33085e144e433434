/*
 * Defines the common interface for statistics objects, with Jackson recording the concrete subtype
 * in a type property: num for NumericStats, ord for CategoricalStats. Optional facts come in
 * pairs: an isXKnown check that defaults to false, and a getter that throws IllegalStateException
 * unless a subclass overrides it. Callers should therefore test the check first.
 */
package gr.solnomex.lib.datavec.stats;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = NumericStats.class, name = "num"),
        @JsonSubTypes.Type(value = CategoricalStats.class, name = "ord")})
public abstract class DataStats implements Serializable {

    public abstract String toJsonString() throws JsonProcessingException;


    // A plain cast that throws ClassCastException when this is a different subtype.
    public CategoricalStats asCategorical() {
        return (CategoricalStats) this;
    }


    // The same unchecked cast, for the numeric subtype.
    public NumericStats asNumerical() {
        return (NumericStats) this;
    }


    @JsonIgnore
    public abstract boolean hasMissingValues();


    @JsonIgnore
    public boolean isBinaryKnown() {
        return false;
    }


    @JsonIgnore
    public boolean isBinary() {
        throw new IllegalStateException("Binary status is not known");
    }


    @JsonIgnore
    public boolean isDistinctValueCountKnown() {
        return false;
    }


    @JsonIgnore
    public int getDistinctValueCount() {
        throw new IllegalStateException("Distinct value count is not known");
    }


    @JsonIgnore
    public boolean isNumericValueCountKnown() {
        return false;
    }


    @JsonIgnore
    public int getNumericValueCount() {
        throw new IllegalStateException("Numeric value count is not known");
    }


    @JsonIgnore
    public abstract boolean isNumericPositive();

}
