/*
 * Declares a loader that reads a separated data file and returns the dataset with its outcome.
 */
package gr.solnomex.lib.datavec.dataset.util;

public interface DatasetFileLoader {

    /**
     * Any failure surfaces as a checked Exception.
     */
    DatasetLoadResult readDataFromFile(String fileAbsolutePth, String sep,
                                     TargetInfo targetInfo, String[] sampleNamesCols, String[] sampleNamesRows,
                                     String[] catCols, String[] ignoreVars) throws Exception;

}
