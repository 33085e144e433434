package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.outcome.Outcome;

/**
 * A record for labeled datasets, i.e. datasets with a label annotation for each sample.
 */
public record LabeledDataset(Dataset d, Outcome o) {
}
