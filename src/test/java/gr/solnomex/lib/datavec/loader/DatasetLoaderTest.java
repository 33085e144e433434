/*
 * Checks how a delimited file becomes a feature dataset plus a separate outcome. Target columns of
 * each type are taken out of the features, listed columns become categorical, and empty cells read
 * as NaN. Before each test a fresh seven-column file of four samples is written into a new
 * temporary directory, so tests share no state. The in-memory, disk, annotation-based and split
 * readers are expected to agree on this file. Further tests cover a dataset spread over several
 * files, a fractional range, signed-zero equality of vectors, writing back to CSV, and per-column
 * statistics.
 */
package gr.solnomex.lib.datavec.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.jaddatamaker.dataaccess.DataNavigator;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotations;
import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotationsIO;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.DistributedDataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetFileLoader;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.OutcomeType;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.stats.CategoricalStats;
import gr.solnomex.lib.datavec.stats.DataStats;
import gr.solnomex.lib.datavec.stats.NumericStats;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetLoaderTest {

    static final TargetInfo CLASSIFICATION = new TargetInfo(OutcomeType.CATEGORICAL, "label");
    static final TargetInfo REGRESSION = new TargetInfo(OutcomeType.CONTINUOUS, "weight");
    /**
     * A survival target names two columns, time and event, and both leave the features.
     */
    static final TargetInfo SURVIVAL = new TargetInfo(OutcomeType.SURVIVAL, "time", "event");

    /**
     * JUnit gives each test its own directory, and writeData rewrites the file into it before
     * every test.
     */
    @TempDir
    Path dir;
    Path data;

    @BeforeEach
    void writeData() throws IOException {
        // The first column holds sample names and is not a feature; s2 has no weight and s3 no
        // age, which is where the NaN values expected below come from, and color has three levels.
        data = Files.writeString(dir.resolve("data.csv"), "id,age,color,weight,label,time,event\n"
                + "s1,30,red,70.5,1,5,1\ns2,45,blue,,0,8,0\ns3,,red,80,1,3,1\ns4,60,green,65,0,10,0\n");
    }

    /**
     * Returns the names in dataset order, so tests check both which columns remain and in what
     * order.
     */
    static List<String> names(Dataset d) {
        return Arrays.stream(d.asVariables()).map(Variable::getName).toList();
    }

    @Test
    void distributedDatasetTakesAVariableSubsetAcrossItsFiles() throws Exception {
        // The linked map keeps file insertion order, which fixes the global variable order a, b,
        // c, d.
        LinkedHashMap<String, LinkedList<String>> files = new LinkedHashMap<>();
        files.put(Files.writeString(dir.resolve("first.csv"), "id,a,b\ns1,1,2\ns2,3,4\ns3,5,6\n").toString(), new LinkedList<>(List.of("a", "b")));
        files.put(Files.writeString(dir.resolve("second.csv"), "id,c,d\ns1,7,8\ns2,9,10\ns3,11,12\n").toString(), new LinkedList<>(List.of("c", "d")));
        // The loader ignores every argument except the file and reads it with no target and no
        // categorical or ignored columns.
        DatasetFileLoader loader = (path, file, target, cols, rows, categorical, ignored) -> DatasetLoader.readDataFromFile(
                DataSource.readingFromPath(Path.of(file)), null, new String[0], new String[0], new String[0], new String[0]);
        DistributedDataset distributed = new DistributedDataset(loader, files, 3, 4, new int[] {0, 1, 2}, new String[] {"s1", "s2", "s3"});
        // Rows 0 and 2 are s1 and s3. The requested variables 2 then 1 come back as b, c, so the
        // subset follows the global order rather than the requested one: s1 gives b = 2 and c = 7.
        Dataset subset = distributed.getSubset(List.of(0, 2), List.of(2, 1));
        assertEquals(List.of("b", "c"), names(subset));
        assertArrayEquals(new double[][] {{2, 7}, {6, 11}}, subset.getDataCopy());
        // c is global index 2 because the second file's variables follow the first file's two; an
        // unknown name maps to Integer.MIN_VALUE instead of throwing.
        assertArrayEquals(new int[] {2, 0, Integer.MIN_VALUE}, distributed.getVariableIndices(new String[] {"c", "a", "x"}));
        assertEquals(Integer.MIN_VALUE, distributed.getVariableIndex("x"));
    }

    @Test
    void fractionalRangeEndsAtItsEndAndSignedZerosHashAlike() {
        // The end point is included when the step lands exactly on it.
        assertEquals(List.of(0.0, 0.5, 1.0), Indexing.rangeList(0, 1, 0.5));
        VectorData zero = new SimpleVectorData(new double[] {0.0});
        VectorData negativeZero = new SimpleVectorData(new double[] {-0.0});
        // Boxed Double.equals tells 0.0 and -0.0 apart, so vector equality and hashing must treat
        // them as the same value.
        assertEquals(zero, negativeZero);
        assertEquals(zero.hashCode(), negativeZero.hashCode());
    }

    @Test
    void readDatasetTakesEachKindOfTargetOutOfTheFeatures() throws IOException {
        // With label as target, the id and label columns drop out and the rest keep file order.
        DatasetLoadResult c = DatasetLoader.readDataset(data.toString(), CLASSIFICATION, List.of("color"), List.of());
        assertEquals(List.of("age", "color", "weight", "time", "event"), names(c.data()));
        // s3's empty age cell reads as NaN.
        assertArrayEquals(new double[] {30, 45, Double.NaN, 60}, c.data().getVariable("age").getDataCopy());
        // Color codes match the alphabetical order of the levels: blue 0, green 1, red 2.
        assertArrayEquals(new double[] {2, 0, 2, 1}, c.data().getVariable("color").getDataCopy());
        CategoricalVariable label = ((CategoricalOutcome) c.outcome()).getData();
        assertArrayEquals(new double[] {1, 0, 1, 0}, label.getDataCopy());

        DatasetLoadResult r = DatasetLoader.readDataset(data.toString(), REGRESSION, List.of("color"), List.of());
        // s2's empty weight cell becomes NaN in the outcome as well.
        assertArrayEquals(new double[] {70.5, Double.NaN, 80, 65}, ((ContinuousOutcome) r.outcome()).getData().getDataCopy());

        // The same file read through a DataSource; the survival target removes both time and
        // event, leaving label as a plain feature.
        DatasetLoadResult s = DatasetLoader.readDataset(DataSource.readingFromPath(data), SURVIVAL, List.of("color"), List.of());
        assertEquals(List.of("age", "color", "weight", "label"), names(s.data()));
        SurvivalOutcome survival = (SurvivalOutcome) s.outcome();
        assertArrayEquals(new double[] {5, 8, 3, 10}, survival.getTime().getDataCopy());
        assertArrayEquals(new double[] {1, 0, 1, 0}, survival.getEvent().getDataCopy());
    }

    @Test
    void ordinalTargetKeepsEachSamplesValueAsItsLabel() throws IOException {
        TargetInfo ordinal = new TargetInfo(OutcomeType.ORDINAL, "time");
        // Both the in-memory and the disk reader are checked, and each must map the codes back to
        // the original strings in sample order.
        for (DatasetLoadResult r : List.of(DatasetLoader.readDataset(DataSource.readingFromPath(data), ordinal, List.of("color"), List.of()),
                DatasetLoader.readDiskDataset(DataNavigator.locatedAt(data), ordinal, List.of("color"), List.of()))) {
            CategoricalOutcome time = (CategoricalOutcome) r.outcome();
            assertEquals(List.of("5", "8", "3", "10"), List.of(time.getMetaDatas()[0].getValueMap().mapValues(time.getData().getDataCopy())));
        }
    }

    @Test
    void missingTargetOrUnknownTypedVariableIsAnIOException() {
        // A missing target, a missing survival event column, and a categorical name absent from
        // the file all fail with IOException rather than being skipped.
        assertThrows(IOException.class, () -> DatasetLoader.readDataset(data.toString(),
                new TargetInfo(OutcomeType.CONTINUOUS, "height"), List.of(), List.of()));
        assertThrows(IOException.class, () -> DatasetLoader.readDataset(data.toString(),
                new TargetInfo(OutcomeType.SURVIVAL, "time", "death"), List.of(), List.of()));
        assertThrows(IOException.class, () -> DatasetLoader.readDataset(data.toString(), REGRESSION, List.of("shade"), List.of()));
    }

    @Test
    void storesReadTypesAndTargetFromAnnotations() throws Exception {
        // Column types come from annotations built from the CSV rather than from a list of
        // categorical names.
        DataAnnotations annotations = DataAnnotationsIO.createFromBigCSV(data.toString());
        DatasetLoadResult sample = DatasetLoader.readDatasetSampleStore(data.toString(), CLASSIFICATION, annotations);
        // color does not appear among these features, unlike with the list-based readers.
        assertEquals(List.of("age", "weight", "time", "event"), names(sample.data()));
        assertArrayEquals(new double[] {1, 0, 1, 0}, ((CategoricalOutcome) sample.outcome()).getData().getDataCopy());

        DatasetLoadResult variable = DatasetLoader.readDatasetVariableStore(data.toString(), SURVIVAL, annotations);
        assertEquals(List.of("age", "weight", "label"), names(variable.data()));
        assertArrayEquals(new double[] {70.5, Double.NaN, 80, 65}, variable.data().getVariable("weight").getDataCopy());
        assertArrayEquals(new double[] {5, 8, 3, 10}, ((SurvivalOutcome) variable.outcome()).getTime().getDataCopy());
    }

    @Test
    void splitDatasetAlignsTheOutcomeBySampleName() throws IOException {
        // The target rows are shuffled, yet the outcome is expected in data order: s1 = 1, s2 = 0,
        // s3 = 1, s4 = 0. Rows are therefore matched by sample name, not by position.
        Path target = Files.writeString(dir.resolve("target.csv"), "id,label\ns3,1\ns1,1\ns4,0\ns2,0\n");
        DatasetLoadResult r = DatasetLoader.readSplitDataset(DataSource.readingFromPath(data),
                DataSource.readingFromPath(target), CLASSIFICATION, List.of("color"), List.of());
        assertArrayEquals(new double[] {1, 0, 1, 0}, ((CategoricalOutcome) r.outcome()).getData().getDataCopy());

        // s5 replaces s4, so one data sample has no target row and the read fails.
        Path other = Files.writeString(dir.resolve("other.csv"), "id,label\ns1,1\ns2,0\ns3,1\ns5,0\n");
        assertThrows(IOException.class, () -> DatasetLoader.readSplitDataset(DataSource.readingFromPath(data),
                DataSource.readingFromPath(other), CLASSIFICATION, List.of(), List.of()));
    }

    @Test
    void diskDatasetReadsValuesFromTheFile() throws IOException {
        // Reading straight from the file must give the same names, color codes and event values as
        // the in-memory reader.
        DatasetLoadResult r = DatasetLoader.readDiskDataset(DataNavigator.locatedAt(data), SURVIVAL, List.of("color"), List.of());
        assertEquals(List.of("age", "color", "weight", "label"), names(r.data()));
        assertArrayEquals(new double[] {2, 0, 2, 1}, r.data().getVariable("color").getDataCopy());
        assertArrayEquals(new double[] {1, 0, 1, 0}, ((SurvivalOutcome) r.outcome()).getEvent().getDataCopy());
    }

    @Test
    void readByColumnIndicesAndWriteBackOut() throws IOException {
        // The second index array makes color and label categorical, counting from 0 after the id
        // column (age 0, color 1, weight 2, label 3); weight becomes the target.
        DatasetLoadResult r = DatasetLoader.readDataFromFile(dir.toString(), "data.csv", REGRESSION,
                new int[] {}, new int[] {1, 3}, new int[] {}, new int[] {});
        assertEquals(List.of("age", "color", "label", "time", "event"), names(r.data()));
        assertInstanceOf(CategoricalVariable.class, r.data().getVariable("label"));

        DatasetLoader.writeDataToFile(dir.toString(), "x.csv", r.data());
        // The header opens with an empty cell for the sample-name column, and every value,
        // including the categorical codes, is written as a double.
        assertEquals(List.of(",age,color,label,time,event", "s1,30.0,2.0,1.0,5.0,1.0"),
                Files.readAllLines(dir.resolve("x.csv")).subList(0, 2));
        DatasetLoader.writeDataResultToFile(dir.toString(), "y.csv", r.data(), r.outcome());
        // The outcome is appended as the last column, and s2's missing weight is written as NaN.
        assertEquals(List.of(",age,color,label,time,event,weight", "s1,30.0,2.0,1.0,5.0,1.0,70.5",
                "s2,45.0,0.0,0.0,8.0,0.0,NaN", "s3,NaN,2.0,1.0,3.0,1.0,80.0", "s4,60.0,1.0,0.0,10.0,0.0,65.0"),
                Files.readAllLines(dir.resolve("y.csv")));
    }

    @Test
    void statisticsOfALoadedDatasetSkipMissingValuesAndSurviveJson() throws Exception {
        DataAnnotations annotations = DataAnnotationsIO.createFromBigCSV(data.toString());
        // Missing ages are skipped, leaving 30, 45 and 60. The mean is 45, and squared deviations
        // 225 + 0 + 225 over n - 1 = 2 give variance 225, so the deviation is 15.
        NumericStats age = (NumericStats) annotations.statisticsOf("age");
        assertEquals(45.0, age.getNanmean());
        assertEquals(15.0, age.getNanstd(), 1e-12);
        assertEquals(1.0, age.getMissing());
        CategoricalStats label = (CategoricalStats) annotations.statisticsOf("label");
        // Each of the two label classes has two samples.
        assertArrayEquals(new int[] {2, 2}, label.getScounts());
        for (String feature : List.of("age", "label")) {
            DataStats stats = annotations.statisticsOf(feature);
            // Numeric and categorical statistics both come back equal when read through the base
            // type DataStats.
            assertEquals(stats, Json.read(stats.toJsonString(), DataStats.class));
        }
    }
}
