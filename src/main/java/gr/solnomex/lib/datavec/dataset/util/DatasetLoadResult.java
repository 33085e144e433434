package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

/**
 * Pairs a loaded dataset with its outcome as one return value.
 */
public record DatasetLoadResult(Dataset data, Outcome outcome) {
}
