/*
 * Loads a test dataset from a delimited file, or builds one from a single in-memory row, and
 * splits the target columns off as an Outcome. In the file, the header's first cell and each row's
 * first cell are set aside; the row's first cell becomes the sample name and the remaining header
 * cells are variable names. Public file entry points turn a path into a DataNavigator.
 * Package-private overloads wrap one of two row readers, all columns or only signature columns, in
 * a DatasetReader lambda. A private loader runs that reader, builds the Outcome from the target
 * columns and returns the dataset without them. Before any row is added, the header names minus
 * outcome columns must match the order of the variable metadata.
 */
package gr.solnomex.fenrevel.app;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.jaddatamaker.dataaccess.DataNavigator;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotations;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.OutcomeType;
import gr.solnomex.lib.datavec.dataset.util.SampleDatasetBuilder;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.util.ArrayUtils;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Static-only utility: the private constructor blocks instances.
 */
public final class TestsetLoader {
    private TestsetLoader() {
    }

    /**
     * Joins directory and file name with Paths.get and reads every column of the file.
     */
    public static DatasetLoadResult readDataFromFile(String path, String filename, TargetInfo target,
            String[] binary, String[] categorical, String[] ordinal,
            VariableMetaData[] variableMetaData,
            VariableMetaData[] outcomeMetaData) throws IOException {
        return readDataFromFile(
                DataNavigator.locatedAt(Paths.get(path, filename)),
                target, binary, categorical, ordinal,
                variableMetaData, outcomeMetaData);
    }

    static DatasetLoadResult readDataFromFile(DataNavigator navigator, TargetInfo target,
            String[] binary, String[] categorical, String[] ordinal,
            VariableMetaData[] variableMetaData, VariableMetaData[] outcomeMetaData) throws IOException {

        // The lambda defers the CSV read until the shared loader calls it, passing the outcome
        // metadata back as md.
        return readDataFromFile(navigator, target, outcomeMetaData, (md) -> readDataSampleRows(navigator.source(),
                binary, categorical, ordinal, variableMetaData, md));
    }

    /**
     * Same as the full-file variant, but only the columns named in signature are kept, in
     * signature order.
     */
    public static DatasetLoadResult readDataFromFile(String path, String filename, TargetInfo target,
            String[] binary, String[] categorical, String[] ordinal, String[] signature,
            VariableMetaData[] variableMetaData,
            VariableMetaData[] outcomeMetaData) throws IOException {
        return readDataFromFile(
                DataNavigator.locatedAt(Paths.get(path, filename)),
                target, binary, categorical, ordinal,
                signature, variableMetaData, outcomeMetaData);
    }

    static DatasetLoadResult readDataFromFile(DataNavigator navigator, TargetInfo target,
            String[] binary, String[] categorical, String[] ordinal, String[] signature,
            VariableMetaData[] variableMetaData, VariableMetaData[] outcomeMetaData) throws IOException {

        return readDataFromFile(navigator, target, outcomeMetaData, (md) -> readDataSampleRows(navigator.source(),
                binary, categorical, ordinal, signature, variableMetaData, md));
    }

    /**
     * Both branches read the dataset the same way; they differ only in whether outcome columns are
     * extracted and removed afterwards.
     */
    private static DatasetLoadResult readDataFromFile(DataNavigator navigator, TargetInfo target,
            VariableMetaData[] outcomeMetaData, DatasetReader<VariableMetaData[]> datasetReader) throws IOException {
        Dataset d;
        Outcome outcome;
        // With no target the full dataset is returned and the outcome is null.
        if (target == null) {
            d = datasetReader.read(outcomeMetaData);
            outcome = null;
        } else {
            d = datasetReader.read(outcomeMetaData);
            if (target.type == OutcomeType.SURVIVAL) {
                String[] names = target.names();
                // For survival, names[0] is the time column and names[1] the event column,
                // matching getOutcomeVariable; a negative index means the column is absent.
                int[] idx = d.getVariableIndices(names);
                if (idx[0] < 0) {
                    throw new IOException("Error: Dataset does not contain variable " + names[0]);
                }
                if (idx[1] < 0) {
                    throw new IOException("Error: Dataset does not contain variable " + names[1]);
                }
                outcome = getOutcomeVariable(d, names, target.type);
                // Columns are dropped only after the outcome has been built from them, so
                // reversing these two steps would lose the outcome data.
                d = d.getComplementaryVariableSubset(idx);
            } else {
                int index = d.getVariableIndex(target.name(0));
                // getVariableIndex reports a missing name as Integer.MIN_VALUE, which is the value
                // tested here.
                if (index == Integer.MIN_VALUE) {
                    throw new IOException(
                            "Error: Dataset does not contain 'name' of 'target'"
                    );
                }
                // For non-survival types getOutcomeVariable uses only the first name.
                outcome = getOutcomeVariable(d, target.names(), target.type);
                d = d.getComplementaryVariableSubset(new int[] { index });
            }
        }
        return new DatasetLoadResult(d, outcome);
    }

    /**
     * Reads an outcome-only file and returns its columns as an Outcome whose rows follow the order
     * of sampleNames. No columns get explicit types and no variable metadata is passed, so
     * outcomeMetaData alone describes the columns.
     */
    private static Outcome readOutcomeVariable(DataSource src, String[] sampleNames,
            OutcomeType type, VariableMetaData[] outcomeMetaData) throws IOException {
        HashSet<String> expectedSampleNames = new HashSet<>(Arrays.asList(sampleNames));
        Dataset d = readDataSampleRows(src, NO_STRINGS, NO_STRINGS, NO_STRINGS, NO_METADATA, outcomeMetaData);
        // The count test rejects extra or missing rows; the set test below rejects a different set
        // of names with the same count, e.g. {s1,s2} against {s1,s3}.
        if (d.getNumSamples() != sampleNames.length) {
            throw new IOException("Error: outcome and dataset samples do not match");
        }
        int sampleCount = d.getNumSamples();
        HashSet<String> actualSampleNames = new HashSet<>(sampleCount);
        for (int i = 0; i < sampleCount; i++) {
            actualSampleNames.add(d.getSampleName(i));
        }
        if (!actualSampleNames.equals(expectedSampleNames)) {
            throw new IOException("Error: outcome and dataset samples do not match");
        }
        // Reorders rows to the order of sampleNames so each outcome value lines up with the
        // matching dataset sample.
        int[] idx = d.getSampleIndices(sampleNames);
        d = d.getSampleSubset(idx);
        switch (type) {
        // Ordinal outcomes are built as ordinal, then converted to a categorical outcome.
        case ORDINAL: {
            Variable var = d.getVariable(0);
            return new CategoricalOutcome(
                    new OrdinalVariable(var.getData(), outcomeMetaData[0]).asCategoricalVariable());
        }
        case CATEGORICAL: {
            Variable var = d.getVariable(0);
            return new CategoricalOutcome(
                    new CategoricalVariable(var.getData(), outcomeMetaData[0]));
        }
        case CONTINUOUS: {
            Variable var = d.getVariable(0);
            return new ContinuousOutcome(new ContinuousVariable(var.getData(), outcomeMetaData[0]));
        }
        case SURVIVAL: {
            // Column 0 is time and column 1 is event, each paired with the metadata entry at the
            // same index.
            Variable time = d.getVariable(0);
            Variable event = d.getVariable(1);
            return new SurvivalOutcome(
                    new BinaryVariable(event.getData(), outcomeMetaData[1]),
                    new ContinuousVariable(time.getData(), outcomeMetaData[0]));
        }
        default:
            throw new AssertionError("Unsupported outcome type: " + type);
        }
    }

    /**
     * Builds the Outcome from columns already in d by casting them, so each column must already
     * have the concrete variable class for its type, or the cast throws ClassCastException.
     */
    private static Outcome getOutcomeVariable(Dataset d, String[] name,
            OutcomeType type) {
        switch (type) {
        case ORDINAL:
            return new CategoricalOutcome(d.getVariable(name[0]).asCategoricalVariable());
        case CATEGORICAL:
            return new CategoricalOutcome((CategoricalVariable) d.getVariable(name[0]));
        case CONTINUOUS:
            return new ContinuousOutcome((ContinuousVariable) d.getVariable(name[0]));
        case SURVIVAL:
            return new SurvivalOutcome(
                    (BinaryVariable) d.getVariable(name[1]),
                    (ContinuousVariable) d.getVariable(name[0]));
        default:
            throw new AssertionError("Unsupported outcome type: " + type);
        }
    }

    /**
     * Applies type lists to a builder and turns the builder's IllegalArgumentException for an
     * unknown name into an IOException; unlike the other type setters here, it also marks META
     * variables.
     */
    private static void setVariableTypes(SampleDatasetBuilder builder, String[] binary,
            String[] categorical, String[] ordinal, String[] metaVariables) throws IOException {
        try {
            builder
                    .setVariableTypes(binary, VariableType.BINARY)
                    .setVariableTypes(categorical, VariableType.CATEGORICAL)
                    .setVariableTypes(ordinal, VariableType.ORDINAL)
                    .setVariableTypes(metaVariables, VariableType.META);
        } catch (IllegalArgumentException e) {
            throw new IOException("Cannot set variable type for non-existing variable", e);
        }
    }

    /**
     * Builds a one-row dataset from parallel arrays: sign holds the names and sample holds the
     * values.
     */
    public static Dataset readDataSample(String[] sign, String[] sample, String[] binary,
            String[] categorical, String[] ordinal, VariableMetaData[] variableMetaData,
            VariableMetaData[] outcomeMetaData)
            throws Exception {

        SampleDatasetBuilder builder = initSampleBuilder(sign, binary, categorical, ordinal,
                variableMetaData);
        // The builder is created before the length check, so a length mismatch is only reported
        // here.
        if (sign.length != sample.length) {
            throw new Exception("lenghts do not match");
        }
        // Outcome names inside sign are skipped during the order check, like outcome columns in a
        // file header.
        checkVariableOrder(sign, variableMetaData, outcomeMetaData);
        // The single row always gets the sample name "sample0".
        builder.addSample(sample, "sample0");
        return builder.build();
    }

    public static Dataset readDataSample(String[] vnames, DataAnnotations annot,
            VariableMetaData[] metas, String[] sample) throws Exception {
        // Keeps only the annotations for vnames and takes just their categorical features; binary
        // and ordinal stay empty, so no variable is given either of those types explicitly.
        DataAnnotations filteredannot = annot.retainFeatures(vnames);
        String[] binary = new String[] {};
        String[] cat = filteredannot.categoricalFeatures().toArray(String[]::new);
        String[] ordinal = new String[] {};

        SampleDatasetBuilder builder = initSampleBuilder(vnames, binary, cat, ordinal, metas);
        if (vnames.length != sample.length) {
            throw new Exception("lenghts do not match");
        }
        builder.addSample(sample, "sample0");
        return builder.build();
    }

    /**
     * Linear search by name; returns the first matching position or -1 when no entry matches.
     */
    private static int indexOf(String vname, VariableMetaData[] metas) {
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getName().equals(vname)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reorders metas to follow vnames; every name must appear in metas, since a -1 from indexOf
     * would make the array access throw.
     */
    private static VariableMetaData[] filterMetas(String[] vnames,
            VariableMetaData[] metas) {
        VariableMetaData[] new_meta = new VariableMetaData[vnames.length];
        for (int i = 0; i < vnames.length; i++) {
            new_meta[i] = metas[indexOf(vnames[i], metas)];
        }
        return new_meta;
    }

    /**
     * Sizes the builder by the number of names and sets names, variable metadata and types, but no
     * outcome metadata.
     */
    private static SampleDatasetBuilder initSampleBuilder(String[] variableNames, String[] binary,
            String[] categorical, String[] ordinal, VariableMetaData[] variableMetaData) {
        return new SampleDatasetBuilder(variableNames.length)
                .setVariableNames(variableNames)
                .setVariableMetaDatas(variableMetaData)
                .setVariableTypes(binary, VariableType.BINARY)
                .setVariableTypes(categorical, VariableType.CATEGORICAL)
                .setVariableTypes(ordinal, VariableType.ORDINAL);
    }

    private static Dataset readDataSampleRows(DataSource src, String[] binary,
            String[] categorical, String[] ordinal,
            VariableMetaData[] variableMetaData, VariableMetaData[] outcomeMetaData) throws IOException {
        try (CsvReader reader = CsvReader.from(src)) {
            // tailArray drops the first header cell, which lines up with the sample-name column
            // that head() reads from each data row.
            String[] variableNames = reader.readLine().tailArray();
            // The order check runs before any row is read, so a mismatched header fails fast.
            checkVariableOrder(variableNames, variableMetaData, outcomeMetaData);
            SampleDatasetBuilder builder = new SampleDatasetBuilder(variableNames.length)
                    .setVariableNames(variableNames)
                    .setVariableMetaDatas(variableMetaData)
                    .setVariableMetaDatas(outcomeMetaData)
                    .setVariableTypes(binary, VariableType.BINARY)
                    .setVariableTypes(categorical, VariableType.CATEGORICAL)
                    .setVariableTypes(ordinal, VariableType.ORDINAL);

            CsvLine line;
            // readLine returns null at end of input; each remaining line adds one sample.
            while ((line = reader.readLine()) != null) {
                builder.addSample(line.tailArray(), line.head());
            }
            return builder.build();
        }
    }

    private static Dataset readDataSampleRows(DataSource src, String[] binary,
            String[] categorical, String[] ordinal,
            String[] signature, VariableMetaData[] variableMetaData,
            VariableMetaData[] outcomeMetaData) throws IOException {
        try (CsvReader reader = CsvReader.from(src)) {
            String[] variableNames = reader.readLine().tailArray();
            // indicesOf gives the header position of each signature name, and project keeps those
            // columns in signature order.
            int[] signatureIndices = ArrayUtils.indicesOf(signature, variableNames);
            String[] retainVariableNames = ArrayUtils.project(variableNames,
                    signatureIndices);
            checkVariableOrder(retainVariableNames, variableMetaData, outcomeMetaData);
            // The builder is sized by signature.length, so the projected names and each projected
            // row must have that many entries.
            SampleDatasetBuilder builder = new SampleDatasetBuilder(signature.length)
                    .setVariableNames(retainVariableNames)
                    .setVariableMetaDatas(variableMetaData)
                    .setVariableMetaDatas(outcomeMetaData)
                    .setVariableTypes(binary, VariableType.BINARY)
                    .setVariableTypes(categorical, VariableType.CATEGORICAL)
                    .setVariableTypes(ordinal, VariableType.ORDINAL);
            CsvLine line;
            while ((line = reader.readLine()) != null) {
                // The same indices are applied to every row, so values stay aligned with
                // retainVariableNames.
                String[] vals = ArrayUtils.project(line.tailArray(), signatureIndices);
                builder.addSample(vals, line.head());
            }
            return builder.build();
        }
    }

    // Outcome columns are skipped; the remaining names must follow the order of variableMetaData.
    private static void checkVariableOrder(String[] variableNames, VariableMetaData[] variableMetaData, VariableMetaData[] outcomeMetaData) throws IOException {
        // outcomesSeen counts outcome columns seen so far, so a non-outcome column at i is compared
        // with metadata entry i - outcomesSeen; e.g. names [a, y, b], outcome [y], metadata [a, b]:
        // a vs a, y skipped with outcomesSeen = 1, then b at i = 2 vs metadata[1] = b.
        int outcomesSeen = 0;
        for (int i = 0; i < variableNames.length; i++) {
            boolean match = false;
            for (VariableMetaData outcome : outcomeMetaData) {
                if (variableNames[i].equals(outcome.getName())) {
                    match = true;
                    outcomesSeen += 1;
                    break;
                }
            }
            if (match) {
                continue;
            }
            // The first non-outcome name out of place ends the check with an IOException.
            if (!variableNames[i].equals(variableMetaData[i - outcomesSeen].getName())) {
                throw new IOException("Variable order is different in the training dataset");
            }
        }
    }

    /**
     * Empty type lists used by readOutcomeVariable so that no column gets an explicit type.
     */
    private static final String[] NO_STRINGS = new String[0];

    /**
     * Empty variable metadata for reads where only outcome metadata applies.
     */
    private static final VariableMetaData[] NO_METADATA = new VariableMetaData[0];

    /**
     * Lets the shared loader call either row reader through one read method; T is the outcome
     * metadata passed in.
     */
    private interface DatasetReader<T> {

        public Dataset read(T metas) throws IOException;
    }
}
