/*
 * Stores a dataset row by row, mapping each sample name to its values in variable header order,
 * alongside ordered sample and variable header lists. Row-oriented counterpart of ColumnDataMap:
 * the same identifier and shape checks apply. Merges, filters, splits and subsamples keep the
 * sample order of this map; feature positions used by rules and splits are positions in the
 * variable header list.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.csv.CsvWriter;
import com.fenrevel.library.csv.StandardCsv;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.builder.RowDataMapBuilder;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterRuleTree;
import gr.solnomex.jaddatamaker.util.BoundedRandomIntGenerator;
import gr.solnomex.jaddatamaker.util.ListCommon;
import gr.solnomex.jaddatamaker.util.Permutation;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class RowDataMap {

    private final HashMap<String, String[]> data;
    private final List<String> sampleHeaders;
    private final List<String> variableHeaders;
    private final String identifier;

    public RowDataMap(HashMap<String, String[]> data, List<String> sampleHeaders, List<String> variableHeaders, String identifier) {
        if (!identifier.equals("gr.solnomex-1")) {
            throw new IllegalArgumentException("Invalid magic header: " + identifier);
        }
        if (!data.keySet().equals(new HashSet<>(sampleHeaders)) || data.size() != sampleHeaders.size()) {
            throw new IllegalArgumentException("Data map/sample names mismatch: " + data.keySet() + " vs " + sampleHeaders);
        }
        for (String[] row : data.values()) {
            if (row.length != variableHeaders.size()) {
                throw new IllegalArgumentException("Data map/column count mismatch");
            }
        }
        this.data = data;
        this.sampleHeaders = sampleHeaders;
        this.variableHeaders = variableHeaders;
        this.identifier = identifier;
    }

    /**
     * Copies the map and the header lists; rows are shared, and every change made here replaces
     * rows instead of writing into them.
     */
    public RowDataMap(RowDataMap other) {
        this(new HashMap<>(other.data), new ArrayList<>(other.sampleHeaders), new ArrayList<>(other.variableHeaders), other.identifier);
    }

    public static RowDataMap loadFromCSV(String file) throws IOException {
        return loadFromCSV(DataSource.readingFromPath(Paths.get(file)));
    }

    /**
     * The header's first cell sits above the sample ids; each later line gives a sample id and its
     * values.
     */
    public static RowDataMap loadFromCSV(DataSource source) throws IOException {
        try (CsvReader reader = CsvReader.from(source)) {
            RowDataMapBuilder builder = new RowDataMapBuilder();
            builder.addVariableHeaders(reader.readLine().tail());
            CsvLine line;
            while ((line = reader.readLine()) != null) {
                builder.addSample(line.head(), line.tailArray());
            }
            return builder.build();
        }
    }

    public List<String> getSampleHeaders() {
        return sampleHeaders;
    }

    /**
     * Keeps the samples present in both maps, in this map's order; the other map's features follow
     * this map's.
     */
    public RowDataMap mergeFeatures(RowDataMap other) {
        if (!Collections.disjoint(variableHeaders, other.variableHeaders)) {
            throw new IllegalArgumentException("Cannot merge: overlapping feature names");
        }
        HashMap<String, String[]> merged = new HashMap<>();
        List<String> samples = new ArrayList<>();
        for (String sample : sampleHeaders) {
            String[] otherRow = other.data.get(sample);
            if (otherRow != null) {
                String[] row = Arrays.copyOf(data.get(sample), variableHeaders.size() + otherRow.length);
                System.arraycopy(otherRow, 0, row, variableHeaders.size(), otherRow.length);
                samples.add(sample);
                merged.put(sample, row);
            }
        }
        return new RowDataMap(merged, samples, ListCommon.merge(variableHeaders, other.variableHeaders), identifier);
    }

    /**
     * Keeps the features present in both maps, in this map's order; the other map's samples follow
     * this map's, and no sample may be in both.
     */
    public RowDataMap mergeSamples(RowDataMap other) {
        LinkedHashSet<String> common = new LinkedHashSet<>(variableHeaders);
        common.retainAll(other.variableHeaders);
        List<String> features = new ArrayList<>(common);
        List<String> samples = ListCommon.merge(sampleHeaders, other.sampleHeaders);
        if (!ListCommon.containsUniqueValues(samples)) {
            throw new IllegalArgumentException("Cannot merge: samples contained in both datasets");
        }
        HashMap<String, String[]> merged = new HashMap<>();
        for (RowDataMap map : List.of(this, other)) {
            Permutation permutation = Permutation.toGetFromTo(map.variableHeaders, features);
            map.data.forEach((sample, row) -> merged.put(sample, permutation.applyTo(row)));
        }
        return new RowDataMap(merged, samples, features, identifier);
    }

    public void removeFeatures(String[] features) {
        Set<String> removed = new HashSet<>(Arrays.asList(features));
        keepFeatures(variableHeaders.stream().filter(f -> !removed.contains(f)).toList());
    }

    public void retainFeatures(String[] features) {
        Set<String> retained = new HashSet<>(Arrays.asList(features));
        keepFeatures(variableHeaders.stream().filter(retained::contains).toList());
    }

    private void keepFeatures(List<String> kept) {
        Permutation permutation = Permutation.toGetFromTo(variableHeaders, kept);
        data.replaceAll((sample, row) -> permutation.applyTo(row));
        variableHeaders.clear();
        variableHeaders.addAll(kept);
    }

    public void removeSamples(String[] samples) {
        Set<String> removed = new HashSet<>(Arrays.asList(samples));
        keepSamples(s -> !removed.contains(s));
    }

    public RowDataMap filterIncludeSamples(String[] samples) {
        Set<String> included = new HashSet<>(Arrays.asList(samples));
        keepSamples(included::contains);
        return this;
    }

    public void retainSamples(FilterRuleTree rule) {
        keepSamples(s -> rule.evaluate(data.get(s)));
    }

    private void keepSamples(Predicate<String> kept) {
        sampleHeaders.removeIf(kept.negate());
        data.keySet().retainAll(new HashSet<>(sampleHeaders));
    }

    /**
     * The left map gets round(percentage * n) samples chosen at random, the right one the rest.
     */
    public ImmutablePair<RowDataMap, RowDataMap> randomSplitSamples(double percentage, BoundedRandomIntGenerator rng) {
        return splitBy(new HashSet<>(ListCommon.randomSampleIndices(sampleHeaders, percentage, rng).left));
    }

    public RowDataMap randomSubsample(double percentage, BoundedRandomIntGenerator rng) {
        return randomSplitSamples(percentage, rng).left;
    }

    /**
     * Splits each group of samples sharing a value at the given feature position by the
     * percentage, so both sides keep the value proportions.
     */
    public ImmutablePair<RowDataMap, RowDataMap> stratifiedSplitSamples(int feature, double percentage, BoundedRandomIntGenerator rng) {
        Set<String> left = new HashSet<>();
        for (List<String> stratum : groups(feature).values()) {
            left.addAll(ListCommon.randomSampleIndices(stratum, percentage, rng).left);
        }
        return splitBy(left);
    }

    public RowDataMap stratifiedSubSample(int feature, double percentage, BoundedRandomIntGenerator rng) {
        return stratifiedSplitSamples(feature, percentage, rng).left;
    }

    /**
     * Chooses the percentage of the groups of samples sharing a value at the given feature position,
     * so that no group is split between the two sides.
     */
    public ImmutablePair<RowDataMap, RowDataMap> groupedSplitSamples(int feature, double percentage, BoundedRandomIntGenerator rng) {
        LinkedHashMap<String, List<String>> groups = groups(feature);
        Set<String> left = new HashSet<>();
        for (String group : ListCommon.randomSampleIndices(new ArrayList<>(groups.keySet()), percentage, rng).left) {
            left.addAll(groups.get(group));
        }
        return splitBy(left);
    }

    private LinkedHashMap<String, List<String>> groups(int feature) {
        LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        for (String sample : sampleHeaders) {
            groups.computeIfAbsent(data.get(sample)[feature], v -> new ArrayList<>()).add(sample);
        }
        return groups;
    }

    private ImmutablePair<RowDataMap, RowDataMap> splitBy(Set<String> left) {
        RowDataMap l = new RowDataMap(this);
        l.keepSamples(left::contains);
        RowDataMap r = new RowDataMap(this);
        r.keepSamples(s -> !left.contains(s));
        return new ImmutablePair<>(l, r);
    }

    public ColumnDataMap toColumnDataMap() {
        LinkedHashMap<String, String[]> columns = new LinkedHashMap<>();
        for (int i = 0; i < variableHeaders.size(); i++) {
            String[] column = new String[sampleHeaders.size()];
            for (int j = 0; j < column.length; j++) {
                column[j] = data.get(sampleHeaders.get(j))[i];
            }
            columns.put(variableHeaders.get(i), column);
        }
        return new ColumnDataMap(columns, new ArrayList<>(sampleHeaders), new ArrayList<>(variableHeaders), identifier);
    }

    public void write2CSV(String file) throws IOException {
        try (CsvWriter writer = StandardCsv.newWriter(DataSink.writingToPath(Paths.get(file)))) {
            writer.writeHeader(variableHeaders);
            for (String sample : sampleHeaders) {
                writer.writeSample(sample, data.get(sample));
            }
        }
    }
}
