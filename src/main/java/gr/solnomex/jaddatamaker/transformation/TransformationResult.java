/*
 * Pairs a result dataset with flags for writing back its values and its annotations. persist
 * writes the values as CSV and the annotations as a JSON file.
 */
package gr.solnomex.jaddatamaker.transformation;

import gr.solnomex.jaddatamaker.dataarray.AnnotatedDataArray;
import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotationsIO;
import gr.solnomex.jaddatamaker.util.FileOperations;

import java.io.IOException;

public final class TransformationResult {
    private final boolean writeBackValues;
    private final boolean writeBackAnnotations;
    public final AnnotatedDataArray dataset;

    public TransformationResult(AnnotatedDataArray d, boolean write_values, boolean write_back_annotations) {
        this.dataset = d;
        this.writeBackAnnotations = write_back_annotations;
        this.writeBackValues = write_values;
    }

    /**
     * Parent directories for both paths are created first, even when a flag skips that file. An
     * exception from the CSV write stops the method before the annotations are written.
     */
    public void persist(String csv_file, String json_file) throws IOException {
        FileOperations.ensureParentExists(csv_file);
        FileOperations.ensureParentExists(json_file);
        if(writeBackValues) dataset.getData().write2CSV(csv_file);
        if(writeBackAnnotations) DataAnnotationsIO.writeToFileOrThrow(dataset.getAnnot(), json_file);
    }
}
