/*
 * A brief description of the analysis that produced a model: its type, CLASSIFICATION,
 * REGRESSION or SURVIVAL.
 */
package gr.solnomex.lib.models.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AnalysisSynopsis implements Serializable {

    private static final long serialVersionUID = 3206187329218856180L;

    private final String type;

    @JsonCreator
    public AnalysisSynopsis(@JsonProperty("type") String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Analysis type: " + type;
    }
}
