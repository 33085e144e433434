/*
 * The outcome kind of a dataset and the names of the columns that hold it: one name, or for
 * SURVIVAL the time-to-event column followed by the event column.
 */
package gr.solnomex.lib.datavec.dataset.util;

import java.io.Serializable;

public final class TargetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final OutcomeType type;
    private final String[] names;

    public TargetInfo(OutcomeType type, String... names) {
        this.type = type;
        this.names = names.clone();
    }

    public String name(int i) {
        return names[i];
    }

    public String[] names() {
        return names.clone();
    }
}
