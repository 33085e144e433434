/*
 * Reads and writes DataAnnotations as JSON and builds them from CSV input in three layouts: a row
 * table loaded whole into a ColumnDataMap, a large table streamed feature by feature through
 * LazyLoadColumnDataMap, and a transposed table whose lines are features. Each CSV builder infers
 * one FeatureMeta per feature from that feature's raw string values. It then passes the sample and
 * feature names through checkNames, which throws InvalidInputException on a blank or repeated
 * name, and only then constructs the result.
 */
package gr.solnomex.jaddatamaker.dataarray.annotations;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.ColumnDataMap;
import gr.solnomex.jaddatamaker.dataarray.LazyLoadColumnDataMap;
import gr.solnomex.jaddatamaker.dataarray.feature.FeatureMeta;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DataAnnotationsIO {

    /**
     * Turns an IOException from the JSON write into an unchecked IllegalStateException, so callers
     * need no throws clause.
     */
    public static void writeToFileOrThrow(DataAnnotations self, String path) {
        try {
            Json.write(new File(path), self);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to store file");
        }
    }

    public static void writeToSinkOrThrow(DataSink dataSink, DataAnnotations self) {
        try {
            Json.write(dataSink.newBufferedOutputStream(), self);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to store file");
        }

    }

    /**
     * The writer comes from the sink and is closed by try-with-resources even when the write
     * fails; an IOException is passed on to the caller.
     */
    public static void writeToFile(DataAnnotations self, DataSink dst) throws IOException {
        try (BufferedWriter writer = dst.newBufferedWriter()) {
            Json.write(writer, self);
        }
    }

    public static DataAnnotations fromJsonString(String jsons) throws IOException {
        return Json.read(jsons, DataAnnotations.class);
    }

    public static DataAnnotations fromJsonFile(DataSource src) throws IOException {
        return Json.read(src.newBufferedReader(), DataAnnotations.class);
    }

    /**
     * Wraps the path in a DataSource so that string paths and sources share one JSON reading
     * route.
     */
    public static DataAnnotations fromJsonFile(String path) throws IOException {
        return fromJsonFile(DataSource.readingFromPath(Path.of(path)));
    }

    public DataAnnotations createFromCSV(String inputFile, String delimiter) throws IOException, InvalidInputException {
        try (CsvReader reader = CsvReader.from(DataSource.readingFromPath(Paths.get(inputFile)), delimiter)) {
            return createFromCSV(reader);
        }
    }

    /**
     * Loads the whole CSV into memory, then keys each inferred FeatureMeta by its column header.
     * Names are validated only after all metadata is computed, so a bad header still costs one
     * full pass of type inference.
     */
    public static DataAnnotations createFromCSV(CsvReader reader) throws InvalidInputException, IOException {
        ColumnDataMap data = ColumnDataMap.loadFromCSV(reader);
        List<String> featureHeaders = data.featureHeaders();
        List<String> sampleHeaders = data.sampleHeaders();

        HashMap<String, String[]> vals = data.data();
        HashMap<String, FeatureMeta> metas = new HashMap<>();
        vals.forEach((k, v) -> metas.put(k, FeatureMeta.fromValues(k, v)));

        checkNames(sampleHeaders, "Sample");
        checkNames(featureHeaders, "Feature");

        return new DataAnnotations(featureHeaders, sampleHeaders, metas);
    }

    public static DataAnnotations createFromBigCSV(String dataPath) throws IOException, InvalidInputException {
        return createFromBigCSV(DataSource.readingFromPath(Path.of(dataPath)));
    }

    public static DataAnnotations createFromBigCSV(DataSource dataPath) throws IOException, InvalidInputException {
        LazyLoadColumnDataMap data = LazyLoadColumnDataMap.from(dataPath);
        List<String> featureHeaders = data.featureHeaders();
        List<String> sampleHeaders = data.sampleHeaders();

        HashMap<String, FeatureMeta> metas = new HashMap<>();
        // Each traversed feature supplies its header and values, and this method keeps only the
        // metadata derived from them.
        data.traverseAll().forEach(fd -> metas.put(fd.header(), FeatureMeta.fromValues(fd.header(), fd.values())));

        checkNames(sampleHeaders, "Sample");
        checkNames(featureHeaders, "Feature");

        return new DataAnnotations(featureHeaders, sampleHeaders, metas);
    }


    /**
     * Expects the transposed layout: the first line, taken whole, gives the sample names, and each
     * later line gives a feature name in its first cell and that feature's values in the remaining
     * cells. Example: the lines 's1,s2' then 'age,30,41' yield samples [s1, s2] and a feature age
     * with values [30, 41].
     */
    public static DataAnnotations createFromColumnarCSV(CsvReader reader) throws InvalidInputException, IOException {
        ArrayList<String> featureHeaders = new ArrayList<>();
        List<String> sampleHeaders = reader.readLine().list();
        HashMap<String, FeatureMeta> metas = new HashMap<>();
        CsvLine line;
        while ((line = reader.readLine()) != null) {
            String featureName = line.head();
            featureHeaders.add(featureName);
            // A repeated feature name overwrites its metadata here, but it is still listed twice
            // in featureHeaders, so the check below rejects it.
            metas.put(featureName, FeatureMeta.fromValues(featureName, line.tailArray()));
        }
        checkNames(sampleHeaders, "Sample");
        checkNames(featureHeaders, "Feature");
        return new DataAnnotations(featureHeaders, sampleHeaders, metas);
    }

    /**
     * Example: the names [s1, s2, s1] fail at the third entry with 'Sample name: s1 is contained
     * twice', and a name made only of spaces fails as blank. The repeat is detected when
     * HashSet.add returns false.
     */
    private static void checkNames(List<String> names, String type) throws InvalidInputException {
        HashSet<String> set = new HashSet<>();
        for (String name : names) {
            if (name.isBlank() || name.isEmpty()) {
                throw new InvalidInputException("data contains null " + type + " names");
            }
            if (!set.add(name)) {
                throw new InvalidInputException(type + " name: " + name + " is contained twice");
            }
        }
    }
}
