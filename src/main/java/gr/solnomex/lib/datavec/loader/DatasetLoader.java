/*
 * Reads CSV tables whose header row names the variables and whose first column holds each sample's
 * name, and turns them into a Dataset plus an optional Outcome built from the target columns; it
 * also writes datasets back to CSV. The public entry points normalize their inputs (paths become
 * sources, column indices become names, and the target type adds names to the categorical or
 * binary lists). They then funnel into one of three private readers: an in-memory builder, a
 * disk-backed dataset, or an annotation-driven builder. After a plain read, the target columns are
 * copied into an Outcome and then dropped from the features through a complementary variable
 * subset. The split variants read features and outcome from separate sources and reorder the
 * outcome rows by sample name.
 */
package gr.solnomex.lib.datavec.loader;

import com.fenrevel.lib.array.utils.StringArrayUtils;
import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.csv.CsvWriter;
import com.fenrevel.library.csv.StandardCsv;
import com.fenrevel.library.jaddatamaker.dataaccess.DataNavigator;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.LabeledDataset;
import gr.solnomex.lib.datavec.dataset.diskdataset.DiskDataset;
import gr.solnomex.lib.datavec.dataset.diskdataset.SampleDiskDataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.OutcomeType;
import gr.solnomex.lib.datavec.dataset.util.SampleDatasetBuilder;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.variable.util.VariableUtils;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

/**
 * Static-only utility; the private constructor below blocks instantiation.
 */
public final class DatasetLoader {

    /**
     * Shared zero-length array that callers pass for "no variables of this kind", so each call
     * does not allocate a new empty array.
     */
    public static final String[] EMPTY = new String[0];

    private DatasetLoader() {
    }

    /**
     * Wraps the path as a DataSource and delegates to the DataSource overload, so the target-type
     * handling there also applies to this entry point.
     */
    public static DatasetLoadResult readDataset(final String dataPath, final TargetInfo targetInfo, final List<String> cat_vars, final List<String> meta_vars) throws IOException {
        return readDataset(DataSource.readingFromPath(Paths.get(dataPath)), targetInfo, cat_vars,meta_vars);
    }

    /**
     * Resolves the path through a DataNavigator; column types come from the annotations, not from
     * name lists.
     */
    public static DatasetLoadResult readDatasetSampleStore(final String dataPath, final TargetInfo targetInfo,
                                                           final DatasetAnnotations annotations) throws IOException {
        return readDatasetSampleStore(DataNavigator.locatedAt(Path.of(dataPath)).source(), targetInfo, annotations);
    }

    public static DatasetLoadResult readDatasetSampleStore(final DataSource source, final TargetInfo target,
                                                           final DatasetAnnotations annotations) throws IOException {
        // The sample-based annotation reader returns features and outcome together; they are
        // unpacked into the common result type.
        final var res = readDataSampleBasedWithAnnotations(source, annotations, target);
        return new DatasetLoadResult(res.d(), res.o());
    }

    public static DatasetLoadResult readDatasetVariableStore(final String dataPath, final TargetInfo targetInfo,
                                                             final DatasetAnnotations annotations) throws IOException {
        // Unlike the sample-store variant, this opens the path directly with
        // DataSource.readingFromPath instead of going through a DataNavigator.
        return readDatasetVariableStore(DataSource.readingFromPath(Path.of(dataPath)), targetInfo, annotations);
    }

    public static DatasetLoadResult readDatasetVariableStore(final DataSource dataSource, final TargetInfo target,
                                                             final DatasetAnnotations annotations) throws IOException {
        // Same flow as the sample store, but it uses the variable-based builder factory.
        final var r = readDataVariableBasedWithAnnotations(dataSource, annotations, target);
        return new DatasetLoadResult(r.d(), r.o());
    }

    public static DatasetLoadResult readSplitDataset(final DataSource baseSource, final DataSource targetDataSource,
                                                     final TargetInfo target, final List<String> categoricalFeats, final List<String> metaFeats) throws IOException {
        // Features are read with a null target, so no column is removed, and with no binary or
        // ordinal names; the target type does not add anything to the categorical list here.
        final Dataset d = readDataFromFile(baseSource, null, EMPTY, categoricalFeats.toArray(String[]::new), EMPTY, metaFeats.toArray(String[]::new)).data();
        final String[] sampleNames = new String[d.getNumSamples()];
        // Sample names are captured in feature row order, so the outcome read below can be aligned
        // to exactly this order.
        for(int i = 0; i < d.getNumSamples(); i++) sampleNames[i] = d.getSampleName(i);
        // The outcome source must contain the same set of sample names; readOutcomeVariable throws
        // IOException when it does not.
        final Outcome o = readOutcomeVariable(targetDataSource, sampleNames, target.names(), target.type);
        return new DatasetLoadResult(d, o);
    }

    public static DatasetLoadResult readDiskSplitDataset(final DataNavigator baseDataNavigator, final DataNavigator targetDataNavigator,
                                                     final TargetInfo target, final List<String> categoricalFeats, final List<String> metaFeats) throws IOException {
        // Disk-backed counterpart of readSplitDataset; the features come from the disk reader,
        // while the outcome is still read fully in memory.
        final Dataset d = readDataFromFileToDiskDataset(baseDataNavigator, null, EMPTY, categoricalFeats.toArray(String[]::new), EMPTY, metaFeats.toArray(String[]::new)).data();
        final String[] sampleNames = new String[d.getNumSamples()];
        for(int i = 0; i < d.getNumSamples(); i++) sampleNames[i] = d.getSampleName(i);
        final Outcome o = readOutcomeVariable(targetDataNavigator.source(), sampleNames, target.names(), target.type);
        return new DatasetLoadResult(d, o);
    }

    public static DatasetLoadResult readDiskDataset(final DataNavigator navigator, final TargetInfo targetInfo, final List<String> cat_vars, final List<String> meta_vars) throws IOException {
        final Collection<String> cat_variables;
        // A categorical target must be typed categorical at read time, because getOutcomeVariable
        // casts it to CategoricalVariable and fails if it was read as continuous.
        if(targetInfo.type == OutcomeType.CATEGORICAL) {
            // LinkedHashSet keeps the caller's order and removes duplicates. For example, cat_vars
            // [A, B] with target Y becomes [A, B, Y], and [A, Y] stays [A, Y].
            cat_variables = new LinkedHashSet<>(cat_vars);
            if(!cat_variables.contains(targetInfo.name(0))) cat_variables.add(targetInfo.name(0));
        } else {
            // Every other target type uses the caller's list as is.
            cat_variables = cat_vars;
        }
        final String[] binaryVariables;
        // For survival targets name(1) is the event column; listing it as binary lets it be cast
        // to BinaryVariable later. name(0), the time, stays continuous.
        if(targetInfo.type == OutcomeType.SURVIVAL) {
            binaryVariables = new String[]{targetInfo.name(1)};
        } else {
            binaryVariables = EMPTY;
        }
        return readDataFromFileToDiskDataset(navigator, targetInfo, binaryVariables, cat_variables.toArray(String[]::new), ordinalTarget(targetInfo), meta_vars.toArray(String[]::new));
    }

    /**
     * An ordinal target is typed ordinal at read time, so each sample keeps its own value as its
     * label; read as continuous, its raw values would become the outcome's codes.
     */
    private static String[] ordinalTarget(final TargetInfo targetInfo) {
        return targetInfo.type == OutcomeType.ORDINAL ? new String[]{targetInfo.name(0)} : EMPTY;
    }

    /**
     * In-memory counterpart of readDiskDataset, with the same categorical and binary adjustments
     * before the name-based read.
     */
    public static DatasetLoadResult readDataset(final DataSource source, final TargetInfo targetInfo, final List<String> categoricalVariables, final List<String> metaVariables) throws IOException {
        final Collection<String> cat_variables;
        // The categorical target name is added for the same reason as in readDiskDataset:
        // otherwise the outcome cast would throw.
        if(targetInfo.type == OutcomeType.CATEGORICAL) {
            cat_variables = new LinkedHashSet<>(categoricalVariables);
            if(!cat_variables.contains(targetInfo.name(0))) cat_variables.add(targetInfo.name(0));
        } else {
            cat_variables = categoricalVariables;
        }
        final String[] binaryVariables;
        // The survival event column is forced to binary so the SurvivalOutcome cast on name(1)
        // succeeds.
        if(targetInfo.type == OutcomeType.SURVIVAL) {
            binaryVariables = new String[]{targetInfo.name(1)};
        } else {
            binaryVariables = EMPTY;
        }
        return readDataFromFile(source, targetInfo, binaryVariables, cat_variables.toArray(String[]::new), ordinalTarget(targetInfo), metaVariables.toArray(String[]::new));
    }

    /**
     * Index-based variant; path and filename are joined into one location before delegating.
     */
    public static DatasetLoadResult readDataFromFile(final String path, final String filename, final TargetInfo target, final int[] binary, final int[] categorical, final int[] ordinal,
                                                     final int [] metaVariables) throws IOException {
        return readDataFromFile(DataNavigator.locatedAt(Paths.get(path, filename)), target, binary, categorical, ordinal, metaVariables);
    }

    public static DatasetLoadResult readDataFromFile(final DataNavigator navigator, final TargetInfo target, final int[] binary, final int[] categorical, final int[] ordinal,
                                                     final int [] metaVariables) throws IOException {
        // Indices are matched against the names from tailArray, which leaves out the first
        // (sample-name) column. So with the header "id,a,b,c", index 1 selects b.
        final String[] variableNames = readVariableNames(navigator.source());
        final String[] binaryProjected = StringArrayUtils.project(variableNames, binary);
        final String[] categoricalProjected = StringArrayUtils.project(variableNames, categorical);
        final String[] ordinalProjected = StringArrayUtils.project(variableNames, ordinal);
        final String[] metaProjected = StringArrayUtils.project(variableNames, metaVariables);
        // The header is read once above and the whole file again here, so navigator.source() is
        // requested twice.
        return readDataFromFile(navigator.source(), target, binaryProjected, categoricalProjected, ordinalProjected, metaProjected);
    }

    public static DatasetLoadResult readDataFromFile(final DataSource source, final TargetInfo target, final int[] binary, final int[] categorical, final int[] ordinal,
                                                     final int [] metaVariables) throws IOException {
        // Same index-to-name mapping as the navigator overload; the source is opened once for the
        // header and again for the full read.
        final String[] variableNames = readVariableNames(source);
        final String[] binaryProjected = StringArrayUtils.project(variableNames, binary);
        final String[] categoricalProjected = StringArrayUtils.project(variableNames, categorical);
        final String[] ordinalProjected = StringArrayUtils.project(variableNames, ordinal);
        final String[] metaProjected = StringArrayUtils.project(variableNames, metaVariables);
        return readDataFromFile(source, target, binaryProjected, categoricalProjected, ordinalProjected, metaProjected);
    }

    /**
     * Reads only the header line and drops its first cell. If the input has no lines, readLine
     * returns null and the tailArray call throws NullPointerException.
     */
    private static String[] readVariableNames(DataSource src) throws IOException {
        try(final CsvReader reader = CsvReader.from(src)) {
            return reader.readLine().tailArray();
        }
    }

    public static DatasetLoadResult readDataFromFile(final String path, final String filename,final TargetInfo target, final String[] binary, final String[] categorical, final String[] ordinal,
                                                     final String [] metaVariables) throws IOException {
        // Joins path and filename and delegates to the name-based DataSource overload.
        return readDataFromFile(DataNavigator.locatedAt(Paths.get(path, filename)).source(), target, binary, categorical, ordinal, metaVariables);
    }

    public static DatasetLoadResult readDataFromFileToDiskDataset(final DataNavigator navigator, final TargetInfo target, final String[] binary, final String[] categorical, final String[] ordinal,
                                                                  final String [] metaVariables) throws IOException {
        // The disk dataset receives the file's parent directory and file name separately, along
        // with the same type lists.
        Dataset d = readDataSampleRowsToDiskDataset(navigator.source(),navigator.location().toFile().getParent(),navigator.location().toFile().getName(), binary, categorical, ordinal, metaVariables);
        // With no target the whole table is returned as features and the outcome is null.
        if(target == null) return new DatasetLoadResult(d, null);

        final Outcome outcome;
        if(target.type == OutcomeType.SURVIVAL) {
            //Assumption: is time to event first, event later
            final String[] names = target.names();
            // Both names are resolved in one call; the time index goes to position 0 and the event
            // index to position 1, which the checks below rely on.
            final int[] idx = d.getVariableIndices(names);
            if(idx[0] < 0) throw new IOException("Error: Dataset does not contain time-to-event variable " + names[0]);
            if(idx[1] < 0) throw new IOException("Error: Dataset does not contain event variable " + names[1]);
            // The outcome is taken before the subset below, because the target variables are
            // removed from the dataset in the next line.
            outcome = getOutcomeVariable(d, names, target.type);
            // Drops both target columns so they do not also appear as features.
            d = d.getComplementaryVariableSubset(idx);
        } else {
            final int index = d.getVariableIndex(target.name(0));
            // A negative index means the target name is not in the header.
            if(index < 0) throw new IOException("Error: Dataset does not contain 'name' of " + target.name(0));

            outcome = getOutcomeVariable(d, target.names(), target.type);
            // Drops only the single target column from the features.
            d = d.getComplementaryVariableSubset(new int[]{index});
        }
        return new DatasetLoadResult(d, outcome);
    }

    public static DatasetLoadResult readDataFromFile(final DataSource source, final TargetInfo target, final String[] binary, final String[] categorical, final String[] ordinal,
                                                     final String [] metaVariables) throws IOException {
        // Loads every row into memory through the builder; the target handling below is the same
        // as in the disk-backed version.
        Dataset d = readDataSampleRows(source, binary, categorical, ordinal, metaVariables);
        if(target == null) return new DatasetLoadResult(d, null);

        final Outcome outcome;
        if(target.type == OutcomeType.SURVIVAL) {
            //Assumption: is time to event first, event later
            final String[] names = target.names();
            // The time index is stored first and the event index second, matching the order of
            // names() assumed above.
            final int[] idx = d.getVariableIndices(names);
            if(idx[0] < 0) throw new IOException("Error: Dataset does not contain time-to-event variable " + names[0]);
            if(idx[1] < 0) throw new IOException("Error: Dataset does not contain event variable " + names[1]);
            // Built from the full dataset before the target columns are removed below.
            outcome = getOutcomeVariable(d, names, target.type);
            d = d.getComplementaryVariableSubset(idx);
        } else {
            final int index = d.getVariableIndex(target.name(0));
            if(index < 0) throw new IOException("Error: Dataset does not contain 'name' of " + target.name(0));

            outcome = getOutcomeVariable(d, target.names(), target.type);
            // Removes the target column so that only predictors remain in the result.
            d = d.getComplementaryVariableSubset(new int[]{index});
        }
        return new DatasetLoadResult(d, outcome);
    }

    private static Outcome readOutcomeVariable(final DataSource src, final String[] sampleNames, final String[] targetNames,
                                               final OutcomeType type) throws IOException {
        // Set of the feature file's sample names, compared with the outcome file's names below.
        final HashSet<String> expectedSampleNames = new HashSet<>(Arrays.asList(sampleNames));
        // Every outcome column is read with no type lists, so the builder's default typing
        // applies; each outcome is re-typed in the switch below.
        Dataset d = readDataSampleRows(src, EMPTY, EMPTY, EMPTY, EMPTY);
        // A count check before the set comparison; together they require the same number of rows
        // and the same distinct names.
        if(d.getNumSamples() != sampleNames.length) throw new IOException("Error: outcome and dataset samples do not match");
        final int sampleCount = d.getNumSamples();
        final HashSet<String> actualSampleNames = new HashSet<>(sampleCount);
        for(int i = 0; i < sampleCount; i++) actualSampleNames.add(d.getSampleName(i));
        if(!expectedSampleNames.equals(actualSampleNames)) throw new IOException("Error: outcome and dataset samples do not match");

        // Looks up the outcome row of each feature sample name, so after the subset row i matches
        // feature row i. For example, features [s2, s1] and an outcome file [s1, s2] are reordered
        // to s2, s1.
        final int[] idx = d.getSampleIndices(sampleNames);
        d = d.getSampleSubset(idx);
        switch (type) {
            case ORDINAL:
            case CATEGORICAL: {
                final Variable var = d.getVariable(targetNames[0]);
                final VectorData data = var.getData();
                // ORDINAL and CATEGORICAL both produce a categorical variable built from a copy of
                // the raw column values.
                final CategoricalVariable newVar = VariableUtils.createCategoricalVariable(data.getDataCopy(), var.getName());
                return new CategoricalOutcome(newVar);
            }
            case CONTINUOUS: {
                final Variable var = d.getVariable(targetNames[0]);
                final VectorData data = var.getData();
                final VariableMetaData metadata = var.getMetaData();
                // Keeps the column's data and value map under fresh metadata carrying the same
                // name.
                final ContinuousVariable newVar = new ContinuousVariable(data, new VariableMetaData(var.getName(), metadata.getValueMap()));
                return new ContinuousOutcome(newVar);
            }
            case SURVIVAL: {
                final Variable time = d.getVariable(targetNames[0]);
                final Variable event = d.getVariable(targetNames[1]);

                final ContinuousVariable newTime = new ContinuousVariable(time.getData(), new VariableMetaData(time.getName(), time.getMetaData().getValueMap()));
                // The event column is converted to binary from a copy of its data. SurvivalOutcome
                // takes the event first and the time second.
                final BinaryVariable newEvent = VariableUtils.createBinaryVariable(event.getDataCopy(), event.getName());
                return new SurvivalOutcome(newEvent, newTime);
            }
            default:
                // Any outcome type outside the four handled cases is rejected.
                throw new IllegalArgumentException("Unsupported outcome type: " + type);
        }
    }

    /**
     * Casts the already-typed target variables into the matching Outcome; this only works if the
     * read step typed the target columns to match.
     */
    private static Outcome getOutcomeVariable(final Dataset d, final String[] name, final OutcomeType type) {
        try {
            return switch(type) {
                // ORDINAL converts with asCategoricalVariable instead of casting, so an ordinal
                // column is not required to already be a CategoricalVariable.
                case ORDINAL->new CategoricalOutcome(d.getVariable(name[0]).asCategoricalVariable());
                case CATEGORICAL->new CategoricalOutcome((CategoricalVariable) d.getVariable(name[0]));
                case CONTINUOUS->new ContinuousOutcome((ContinuousVariable) d.getVariable(name[0]));
                // name[1] is the event and name[0] the time, matching the time-first order of
                // TargetInfo.names().
                case SURVIVAL->new SurvivalOutcome((BinaryVariable) d.getVariable(name[1]), (ContinuousVariable) d.getVariable(name[0]));
                default->throw new AssertionError("Unsupported outcome type " + type);
            };
        } catch(ClassCastException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("The target variable is not declared as " + type.name());
        }
    }

    /**
     * The first CSV cell of each line is the sample name and the rest are values; the header's
     * first cell is discarded.
     */
    private static Dataset readDataSampleRows(final DataSource src, final String[] binary, final String[] categorical, final String[] ordinal, final String[] metaVariables) throws IOException {
        try(final CsvReader reader = CsvReader.from(src)) {
            final String[] variableNames = reader.readLine().tailArray();
            // The builder is sized to the number of header names, excluding the sample-name
            // column.
            final SampleDatasetBuilder builder = new SampleDatasetBuilder(variableNames.length).setVariableNames(variableNames);
            // Types must be set before any sample is added; names not in these lists are left to
            // the builder's default type.
            setVariableTypes(builder, binary, categorical, ordinal, metaVariables);

            CsvLine line;
            while((line = reader.readLine()) != null) {
                // Passes the value cells and then the sample name, in that order.
                builder.addSample(line.tailArray(), line.head());
            }
            return builder.build();
        }
    }

    /**
     * Reads rows in sample-based layout; variable names and types come from the annotations, not
     * from the header.
     */
    private static LabeledDataset readDataSampleBasedWithAnnotations(final DataSource src, final DatasetAnnotations annotations, final TargetInfo target) throws IOException {
        try(final CsvReader reader = CsvReader.from(src)) {
            final LowMemSampleDatasetBuilder builder = LowMemSampleDatasetBuilder.sampleBased(annotations, target);

            // The header line is read and thrown away.
            reader.readLine();
            int lineCnt = 0;
            CsvLine line;
            while((line = reader.readLine()) != null) {
                // Passes the zero-based data row number and the value cells; the first CSV cell,
                // line.head(), is not given to this builder.
                builder.addSample(lineCnt++, line.tailArray());
            }
            return new LabeledDataset(builder.buildDataset(), builder.buildOutcome());
        }
    }

    /**
     * Same row loop as the sample-based reader; only the builder factory differs.
     */
    private static LabeledDataset readDataVariableBasedWithAnnotations(final DataSource src, final DatasetAnnotations annotations, final TargetInfo target) throws IOException {
        try(final CsvReader reader = CsvReader.from(src)) {
            // Variable-based layout is chosen by this factory, while the read loop stays the same.
            final LowMemSampleDatasetBuilder builder = LowMemSampleDatasetBuilder.variableBased(annotations, target);

            reader.readLine();
            int lineCnt = 0;
            CsvLine line;
            while((line = reader.readLine()) != null) {
                // Rows are numbered from 0 after the header, and as in the sample-based reader the
                // first cell is not passed on.
                builder.addSample(lineCnt++, line.tailArray());
            }
            return new LabeledDataset(builder.buildDataset(), builder.buildOutcome());
        }
    }

    /**
     * Scans the file once and keeps only the sample names and, for listed columns, their distinct
     * values. Numeric cells are not stored; the dataset receives the directory and file name
     * instead.
     */
    private static Dataset readDataSampleRowsToDiskDataset(final DataSource src, final String basePth, final String fileName, final String[] binary, final String[] categorical, final String[] ordinal, final String[] metaVariables) throws IOException {
        try(final CsvReader reader = CsvReader.from(src)) {
            final String[] variableNames = reader.readLine().tailArray();

            final List<Integer> categoricalMetaIndices = new ArrayList<>();
            for(int i = 0; i < variableNames.length; i++) {
                final var name = variableNames[i];
                // A column in any of the four lists (binary, categorical, ordinal or meta) gets a
                // categorical value map built from the values it holds.
                if(StringArrayUtils.contains(binary, name) || StringArrayUtils.contains(categorical, name) || StringArrayUtils.contains(ordinal, name) || StringArrayUtils.contains(metaVariables, name)) {
                    categoricalMetaIndices.add(i);
                }
            }

            // HashSet collects the distinct values, so their order in the value map follows
            // HashSet iteration, not the order of the file.
            final Map<String, Set<String>> catMetaValues = new HashMap<>();
            for(final var ind : categoricalMetaIndices) {
                catMetaValues.put(variableNames[ind], new HashSet<>());
            }

            final List<String> sampleNames = new ArrayList<>();
            CsvLine line;
            while((line = reader.readLine()) != null) {
                final String[] data = line.tailArray();
                for(final var ind : categoricalMetaIndices) {
                    // Every data row must have at least as many value cells as the header has
                    // names, or this index lookup throws.
                    catMetaValues.get(variableNames[ind]).add(data[ind]);
                }
                // Sample names are kept in file order and become the dataset's row order.
                sampleNames.add(line.head());
            }

            final Map<String, DiskDataset.IndexTypeMeta> varIndexTypeMetaMap = new HashMap<>();
            for(int i = 0; i < variableNames.length; i++) {
                final var name = variableNames[i];
                final ValueMap vmap;
                // Listed columns map their distinct strings through a categorical map, and all
                // others use the shared direct map.
                if(categoricalMetaIndices.contains(i)) {
                    vmap = new CategoricalValueMap(catMetaValues.get(name).toArray(String[]::new));
                } else {
                    vmap = DirectValueMap.INSTANCE;
                }
                final VariableType type;
                // Ordinal wins over the other lists. A binary, categorical or meta column becomes
                // CATEGORICAL with more than two distinct values and BINARY otherwise; for
                // example, values "0" and "1" give BINARY, and "0", "1" and "2" give CATEGORICAL.
                if(StringArrayUtils.contains(ordinal, name)) {
                    type = VariableType.ORDINAL;
                } else if(StringArrayUtils.contains(binary, name) || StringArrayUtils.contains(categorical, name) || StringArrayUtils.contains(metaVariables, name)) {
                    if(vmap.getNumValues() > 2) type = VariableType.CATEGORICAL;
                    else type = VariableType.BINARY;
                } else {
                    // Columns in none of the lists are continuous.
                    type = VariableType.CONTINUOUS;
                }
                varIndexTypeMetaMap.put(name, new DiskDataset.IndexTypeMeta(i, type, new VariableMetaData(name, vmap)));
            }
            // Starts with no meta variables; they are attached below if any were requested.
            SampleDiskDataset ret = new SampleDiskDataset(basePth, fileName, sampleNames.toArray(String[]::new), varIndexTypeMetaMap, new Variable[0]);

            // Meta columns are typed like categorical or binary columns above, and here they are
            // moved out of the feature set and attached as meta variables.
            if(metaVariables.length > 0) {
                final int[] metaVarInds = ret.getVariableIndices(metaVariables);
                // The length check runs only when assertions are enabled.
                assert(metaVarInds.length == metaVariables.length);
                final Variable[] metaVars = ret.getVariables(metaVarInds);
                // Removes the meta columns from the features and attaches them as meta variables
                // on the returned dataset.
                ret = ret.getComplementaryVariableSubset(metaVarInds).withMetaVariables(metaVars);
            }

            return ret;
        }
    }

    private static void setVariableTypes(final SampleDatasetBuilder builder, final String[] binary, final String[] categorical, final String[] ordinal, final String[] metaVariables) throws IOException {
        try {
            // Each list is applied in turn through the fluent builder calls: binary, categorical,
            // ordinal, then meta.
            builder.setVariableTypes(binary, VariableType.BINARY)
                    .setVariableTypes(categorical, VariableType.CATEGORICAL)
                    .setVariableTypes(ordinal, VariableType.ORDINAL)
                    .setVariableTypes(metaVariables, VariableType.META);
        } catch(IllegalArgumentException e) {
            // An IllegalArgumentException from the builder is rethrown as IOException, so callers
            // handle one checked failure type.
            throw new IOException("Cannot set variable type for non-existing variable", e);
        }
    }

    public static void writeDataToFile(final String path, final String filename, final Dataset data) throws IOException {
        // Joins the directory and file name and delegates to the DataSink overload.
        writeDataToFile(DataSink.writingToPath(Paths.get(path, filename)), data);
    }

    public static void writeDataToFile(final DataSink dst, final Dataset data) throws IOException {
        try(final CsvWriter writer = StandardCsv.newWriter(dst)) {
            // The header holds the variable names; the writer writes it as the first line of the
            // output.
            writer.writeHeader(data.asVariables(), Variable::getName);
            for(final Sample s : data.asSamples()) {
                // Each row is written with the sample name first and its values after, the same
                // layout the readers expect.
                writer.writeSample(s.getName(), s);
            }
        }
    }

    public static void writeDataResultToFile(final String path, final String filename, final Dataset data, final Outcome outcome) throws IOException {
        // Path variant that joins the directory and file name before delegating.
        writeDataResultToFile(DataSink.writingToPath(Paths.get(path, filename)), data, outcome);
    }

    public static void writeDataResultToFile(final DataSink dst, final Dataset data, final Outcome outcome) throws IOException {
        try(final CsvWriter writer = StandardCsv.newWriter(dst)) {
            // Outcome columns are appended after the feature columns in the header, and each row
            // below follows the same order.
            List<String> headers = Arrays.stream(data.asVariables()).map(v -> v.getName()).collect(Collectors.toList());
            headers.addAll(getOutcomeHeader(outcome));
            writer.writeHeader(headers);

            for(int i = 0; i < data.getNumSamples(); i++) {
                final Sample s = data.getSample(i);
                // Row i pairs sample i's values with outcome value i, so the outcome must follow
                // the dataset's sample order. A null outcome adds no columns, because none of the
                // instanceof checks match.
                List<Double> values = DoubleStream.of(s.getDataCopy()).boxed().collect(Collectors.toList());
                values.addAll(getOutcomeValue(outcome,i));
                writer.writeSample(s.getName(), values);
            }
        }
    }

    /**
     * Returns the outcome column names, one for categorical or continuous outcomes and time then
     * event for survival. This order must match getOutcomeValue.
     */
    private static List<String> getOutcomeHeader(Outcome outcome) {
        List<String> ret = new LinkedList<>();
        if(outcome instanceof CategoricalOutcome) {
            final var cout = (CategoricalOutcome) outcome;
            ret.add(cout.getData().getName());
        } else if(outcome instanceof ContinuousOutcome) {
            final var cout = (ContinuousOutcome) outcome;
            ret.add(cout.getData().getName());
        } else if(outcome instanceof SurvivalOutcome) {
            final var sout = (SurvivalOutcome) outcome;
            // Time comes before event, matching the value order in getOutcomeValue.
            ret.add(sout.getTime().getName());
            ret.add(sout.getEvent().getName());
        }
        return ret;
    }

    /**
     * Returns the outcome values for row i as numbers; a categorical outcome is written as the
     * value getValueAt returns, not as a label.
     */
    private static List<Double> getOutcomeValue(Outcome outcome, int i) {
        List<Double> ret = new LinkedList<>();
        if(outcome instanceof CategoricalOutcome) {
            final var cval = (CategoricalOutcome) outcome;
            ret.add(cval.getData().getValueAt(i));
        } else if(outcome instanceof ContinuousOutcome) {
            final var cval = (ContinuousOutcome) outcome;
            ret.add(cval.getData().getValueAt(i));
        } else if(outcome instanceof SurvivalOutcome) {
            final var sout = (SurvivalOutcome) outcome;
            // Time then event, the same order as the header columns from getOutcomeHeader.
            ret.add(sout.getTime().getValueAt(i));
            ret.add(sout.getEvent().getValueAt(i));
        }
        return ret;
    }
}
