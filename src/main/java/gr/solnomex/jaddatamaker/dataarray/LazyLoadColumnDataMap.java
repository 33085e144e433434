/*
 * Column view of a CSV table too large to hold whole: from reads only the header and the sample
 * ids, and traverseAll reads the source again for each feature, so one column is held at a time.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class LazyLoadColumnDataMap {

    private final DataSource source;
    private final List<String> sampleHeaders;
    private final List<String> featureHeaders;

    private LazyLoadColumnDataMap(DataSource source, List<String> sampleHeaders, List<String> featureHeaders) {
        this.source = source;
        this.sampleHeaders = sampleHeaders;
        this.featureHeaders = featureHeaders;
    }

    public static LazyLoadColumnDataMap from(DataSource source) throws IOException {
        try (CsvReader reader = CsvReader.from(source)) {
            List<String> features = new ArrayList<>(reader.readLine().tail());
            List<String> samples = new ArrayList<>();
            CsvLine line;
            while ((line = reader.readLine()) != null) {
                samples.add(line.head());
            }
            return new LazyLoadColumnDataMap(source, samples, features);
        }
    }

    public List<String> sampleHeaders() {
        return sampleHeaders;
    }

    public List<String> featureHeaders() {
        return featureHeaders;
    }

    /**
     * The features in header order, each read from the source when the stream reaches it.
     */
    public Stream<FeatureData> traverseAll() {
        return IntStream.range(0, featureHeaders.size()).mapToObj(this::readFeature);
    }

    private FeatureData readFeature(int index) {
        try (CsvReader reader = CsvReader.from(source)) {
            reader.readLine();
            String[] values = new String[sampleHeaders.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = reader.readLine().get(index + 1);
            }
            return new FeatureData(featureHeaders.get(index), values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
