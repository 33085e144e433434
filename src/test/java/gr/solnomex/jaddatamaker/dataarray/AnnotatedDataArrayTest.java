/*
 * Builds annotated data arrays from small CSV files, always by deriving annotations from the CSV,
 * writing them as JSON and loading JSON and CSV together. The tests then check the annotation
 * readers, persistence, search, merging, filtering, splitting, transformations and column
 * traversal. Array a has eight samples, s1 to s8, with one missing age (s3), colors alternating
 * red and blue, and sites A to D with two samples each; b adds weight for the same samples, and c
 * has the same features for two new samples. The arrays are rebuilt before every test, so a test
 * that mutates one cannot affect another. Random splits take a seeded generator, so their outcome
 * is the same on every run.
 */
package gr.solnomex.jaddatamaker.dataarray;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotations;
import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotationsIO;
import gr.solnomex.jaddatamaker.dataarray.feature.FeatureMeta;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterArgumentException;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterCompareOp;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterLogicalOp;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterRuleBranchNode;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterRuleLeafNode;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;
import gr.solnomex.jaddatamaker.transformation.MergeFeaturesTransformation;
import gr.solnomex.jaddatamaker.transformation.MergeSamplesTransformation;
import gr.solnomex.jaddatamaker.transformation.RandomSplitTransformation;
import gr.solnomex.jaddatamaker.transformation.TransformationResult;
import gr.solnomex.jaddatamaker.util.BoundedRandomIntGenerator;
import gr.solnomex.lib.datavec.stats.NumericStats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotatedDataArrayTest {

    static final String A = "id,age,color,site\ns1,30,red,A\ns2,45,blue,A\ns3,,red,B\ns4,60,blue,B\n"
            + "s5,52,red,C\ns6,38,blue,C\ns7,41,red,D\ns8,29,blue,D\n";

    @TempDir
    Path dir;
    AnnotatedDataArray a;
    AnnotatedDataArray b;
    AnnotatedDataArray c;

    /**
     * Writing the annotations to JSON before loading makes every array pass through the JSON form.
     */
    AnnotatedDataArray load(String name, String csv) throws Exception {
        Path file = Files.writeString(dir.resolve(name + ".csv"), csv);
        DataAnnotations annotations = DataAnnotationsIO.createFromCSV(CsvReader.from(DataSource.readingFromPath(file)));
        DataAnnotationsIO.writeToFile(annotations, DataSink.writingToPath(dir.resolve(name + ".json")));
        return AnnotatedDataArray.loadFromJsonCsv(dir.resolve(name + ".json").toString(), file.toString());
    }

    @BeforeEach
    void loadArrays() throws Exception {
        a = load("a", A);
        b = load("b", "id,weight\ns1,70\ns2,80\ns3,65\ns4,90\ns5,72\ns6,68\ns7,77\ns8,81\n");
        c = load("c", "id,age,color,site\ns9,33,red,E\ns10,48,blue,E\n");
    }

    /**
     * Adapts a seeded Random's nextInt to the generator interface; a fixed seed fixes which
     * samples each split picks.
     */
    static BoundedRandomIntGenerator seeded(long seed) {
        return new Random(seed)::nextInt;
    }

    @Test
    void annotationsOfEveryCsvLayoutAgreeAndSurviveJson() throws Exception {
        DataAnnotations fromJson = DataAnnotationsIO.fromJsonFile(dir.resolve("a.json").toString());
        // The big-CSV reader and a round trip through a JSON string must both give annotations
        // equal to those read from the JSON file.
        assertEquals(fromJson, DataAnnotationsIO.createFromBigCSV(dir.resolve("a.csv").toString()));
        assertEquals(fromJson, DataAnnotationsIO.fromJsonString(fromJson.toJsonString()));
        assertEquals(FeatureType.CATEGORICAL, fromJson.featureMeta().get("color").getType());
        // site, four values with two samples each, is typed as an identifier, while color is
        // categorical.
        assertEquals(MetaFeatureType.IDENTIFIER, fromJson.featureMeta().get("site").getType());
        // The seven known ages sum to 295, and the mean skips s3's gap: 295 / 7.
        assertEquals(295.0 / 7, ((NumericStats) fromJson.statisticsOf("age")).getNanmean(), 1e-12);

        // The columnar layout puts sample names in the header row and one feature per line; it
        // must read the same as the row layout of the same three samples, including s3's empty
        // age.
        Path columnar = Files.writeString(dir.resolve("col.csv"), "s1,s2,s3\nage,30,45,\ncolor,red,blue,red\n");
        Path rows = Files.writeString(dir.resolve("rows.csv"), "id,age,color\ns1,30,red\ns2,45,blue\ns3,,red\n");
        assertEquals(DataAnnotationsIO.createFromCSV(CsvReader.from(DataSource.readingFromPath(rows))),
                DataAnnotationsIO.createFromColumnarCSV(CsvReader.from(DataSource.readingFromPath(columnar))));

        // The repeated sample id s1 must be rejected.
        Path twice = Files.writeString(dir.resolve("twice.csv"), "id,age\ns1,30\ns1,45\n");
        assertThrows(InvalidInputException.class, () -> DataAnnotationsIO.createFromBigCSV(twice.toString()));
    }

    @Test
    void persistedArrayLoadsBackFromDataSources() throws Exception {
        a.persist(dir.resolve("p.csv").toString(), dir.resolve("p.json").toString());
        // The persisted CSV equals the source text with only the header's id cell blanked, so the
        // first header cell is written empty.
        assertEquals(A.replaceFirst("id", ""), Files.readString(dir.resolve("p.csv")));
        AnnotatedDataArray back = AnnotatedDataArray.loadFromDataSource(DataSource.readingFromPath(dir.resolve("p.csv")),
                DataSource.readingFromPath(dir.resolve("p.json")));
        assertEquals(a.getAnnot(), back.getAnnot());
        assertEquals(a.getData().toColumnDataMap().data().keySet(), back.getData().toColumnDataMap().data().keySet());
        // Values come back as strings, with s3's missing age as an empty string.
        assertEquals(List.of("30", "45", "", "60", "52", "38", "41", "29"), List.of(back.getData().toColumnDataMap().getColumn("age")));
    }

    @Test
    void searchPagesSkipTheHitsBeforeTheOffset() {
        DataAnnotations annotations = a.getAnnot();
        // With an empty query and no other criteria, all three features match. The last two
        // arguments act as offset and count, so offset 1 starts at color, and the indexed form
        // reports that hit as index 1.
        assertEquals(List.of("age", "color"), annotations.search("", null, null, null, 0, 2));
        assertEquals(List.of("color", "site"), annotations.search("", null, null, null, 1, 2));
        assertArrayEquals(new int[] {1}, annotations.indexedSearch("", null, null, null, 1, 1).allIndicesSorted());
    }

    @Test
    void featuresCanBeAddedToWhatIsReadFromACsv() throws Exception {
        String[] weights = {"70", "80", "65", "90", "72", "68", "77", "81"};
        ColumnDataMap columns = ColumnDataMap.loadFromCSV(CsvReader.from(DataSource.readingFromPath(dir.resolve("a.csv"))));
        // Both the column map and the annotations are changed in place, and the new feature goes
        // after the existing ones.
        columns.appendFeatureMut("weight", weights);
        assertEquals(List.of("age", "color", "site", "weight"), columns.featureHeaders());
        DataAnnotations annotations = DataAnnotationsIO.createFromCSV(CsvReader.from(DataSource.readingFromPath(dir.resolve("a.csv"))));
        annotations.addFeatureMut("weight", FeatureMeta.fromValues("weight", weights));
        assertEquals(List.of("age", "color", "site", "weight"), annotations.featureNames());
    }

    @Test
    void mergesJoinFeaturesOrSamplesAndRejectOverlaps() throws Exception {
        // Features join on sample names, so s4 gains weight 90 next to its own 60, blue and B. The
        // sample merge adds c's two samples to reach 10. Merging an array with itself repeats its
        // features or samples, and both merges reject that.
        AnnotatedDataArray features = a.mergeFeatures(b);
        assertEquals(List.of("age", "color", "site", "weight"), features.getAnnot().featureNames());
        assertEquals(List.of("60", "blue", "B", "90"), columnOf(features, "s4"));
        AnnotatedDataArray samples = a.mergeSamples(c);
        assertEquals(10, samples.getNsamples());
        assertEquals(List.of("48", "blue", "E"), columnOf(samples, "s10"));
        assertThrows(InvalidInputException.class, () -> a.mergeFeatures(a));
        assertThrows(InvalidInputException.class, () -> a.mergeSamples(a));
    }

    /**
     * Finds the sample's row from the sample headers and reads that row out of each column, in
     * feature order.
     */
    static List<String> columnOf(AnnotatedDataArray array, String sample) {
        ColumnDataMap columns = array.getData().toColumnDataMap();
        int row = columns.sampleHeaders().indexOf(sample);
        return columns.featureHeaders().stream().map(f -> columns.getColumn(f)[row]).toList();
    }

    @Test
    void filtersKeepFeaturesAndSamplesInOrder() throws Exception {
        // Kept features and samples stay in the array's order, not the order given: retaining site
        // and age gives age then site, and including s7 and s2 gives s2 then s7.
        assertEquals(List.of("color", "site"), a.filterFeatures(new String[] {"age"}).getData().toColumnDataMap().featureHeaders());
        assertEquals(List.of("age", "site"), a.retainFeatures(new String[] {"site", "age"}).getAnnot().featureNames());
        assertEquals(List.of("s3", "s4", "s5", "s6", "s7", "s8"), a.filterSamplesById(new String[] {"s1", "s2"}).getAnnot().sampleNames());
        assertEquals(List.of("s2", "s7"), a.filterIncludeSamples(new String[] {"s7", "s2"}).getData().getSampleHeaders());

        FilterCompareOp greater = FilterCompareOp.fromString(">");
        // Leaf index 0 is age. The rule keeps ages over 40 or missing: s2 (45), s3 (missing), s4
        // (60), s5 (52) and s7 (41).
        FilterRuleBranchNode rule = new FilterRuleBranchNode(
                new FilterRuleLeafNode(FeatureType.CONTINUOUS, 0, greater, List.of("40")), FilterLogicalOp.OR,
                new FilterRuleLeafNode(FeatureType.CONTINUOUS, 0, FilterCompareOp.MISSING, List.of()));
        AnnotatedDataArray byValue = a.filterSamplesByValue(rule);
        assertEquals(List.of("s2", "s3", "s4", "s5", "s7"), byValue.getAnnot().sampleNames());
        // Statistics are recomputed on the kept samples: (45 + 60 + 52 + 41) / 4 = 49.5, with s3's
        // gap skipped.
        assertEquals(49.5, ((NumericStats) byValue.getAnnot().statisticsOf("age")).getNanmean(), 1e-12);
        // No age exceeds 99, and a filter that keeps no sample throws.
        assertThrows(IllegalStateException.class, () -> a.filterSamplesByValue(
                new FilterRuleLeafNode(FeatureType.CONTINUOUS, 0, greater, List.of("99"))));

        // Argument checks report coded errors for a numeric comparison on a categorical feature, a
        // comparison given no value, and an operator string that is not a known symbol.
        assertEquals("FeatureNotNumerical", assertThrows(FilterArgumentException.class,
                () -> greater.checkArguments("color", FeatureType.CATEGORICAL, List.of("4"))).code());
        assertEquals("ArityMismatch", assertThrows(FilterArgumentException.class,
                () -> greater.checkArguments("age", FeatureType.CONTINUOUS, List.of())).code());
        assertEquals("UnknownOperator", assertThrows(FilterArgumentException.class, () -> FilterCompareOp.fromString("GREATER")).code());
    }

    @Test
    void splitsPartitionTheSamples() {
        // A fraction of 0.25 of the 8 samples puts 2 on the left.
        ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> random = a.randomSplitSamples(0.25, seeded(1));
        assertEquals(2, random.left.getNsamples());
        assertPartition(random);

        // With four red and four blue samples and half on each side, each side keeps both colors
        // with at least two samples of each.
        ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> stratified = a.stratifiedRandomSplitSamples("color", 0.5, seeded(2));
        assertPartition(stratified);
        for (AnnotatedDataArray side : List.of(stratified.left, stratified.right)) {
            assertEquals(List.of("blue", "red"), List.of(side.getAnnot().featureMeta().get("color").getStatistics().asCategorical().getSortedDistinct()));
            assertEquals(2, side.getAnnot().minSampleCountPerClass("color"));
        }

        // A grouped split keeps each site's samples together: the left side holds two of the four
        // sites, and removeAll returning false shows that no site is on both sides.
        ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> grouped = a.groupedRandomSplitSamples("site", 0.5, seeded(3));
        assertPartition(grouped);
        Set<String> leftSites = new HashSet<>(List.of(grouped.left.getData().toColumnDataMap().getColumn("site")));
        Set<String> rightSites = new HashSet<>(List.of(grouped.right.getData().toColumnDataMap().getColumn("site")));
        assertEquals(2, leftSites.size());
        assertFalse(leftSites.removeAll(rightSites));

        // 0.75 of 8 gives 6 samples; the stratified subsample keeps both colors, and a feature
        // name that does not exist throws.
        assertEquals(6, a.randomSubSample(0.75, seeded(4)).getNsamples());
        assertEquals(2, a.stratifiedSubsample("color", 0.25, seeded(5)).getAnnot().nclasses("color"));
        assertThrows(IllegalArgumentException.class, () -> a.stratifiedSubsample("shade", 0.5, seeded(6)));
    }

    /**
     * Sorting both lists shows that each original sample lands on exactly one side, since a
     * duplicate or a lost sample would change the list. It also checks that the left side's
     * annotations and data list the samples in the same order.
     */
    void assertPartition(ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> pair) {
        List<String> all = new ArrayList<>(pair.left.getAnnot().sampleNames());
        all.addAll(pair.right.getAnnot().sampleNames());
        all.sort(null);
        List<String> expected = new ArrayList<>(a.getAnnot().sampleNames());
        expected.sort(null);
        assertEquals(expected, all);
        assertEquals(pair.left.getAnnot().sampleNames(), pair.left.getData().getSampleHeaders());
    }

    @Test
    void transformationsGiveResultsThatPersist() throws Exception {
        // apply returns an array of results, and the merge yields one.
        TransformationResult merged = new MergeFeaturesTransformation("merged").apply(new AnnotatedDataArray[] {a, b})[0];
        Path csv = dir.resolve("out/sub/m.csv");
        // Neither out nor out/sub exists in the fresh temporary directory, so persist has to
        // create the parent directories of both files.
        merged.persist(csv.toString(), dir.resolve("out/m.json").toString());
        // The header's first cell is empty, and s1 carries its weight 70 from b.
        assertTrue(Files.readString(csv).startsWith(",age,color,site,weight\ns1,30,red,A,70\n"));
        assertEquals(merged.dataset.getAnnot(), DataAnnotationsIO.fromJsonFile(dir.resolve("out/m.json").toString()));

        assertEquals(10, new MergeSamplesTransformation().apply(new AnnotatedDataArray[] {a, c})[0].dataset.getNsamples());
        // Splitting by site with null as the first argument divides all 8 samples between the two
        // results; passing color there instead is rejected.
        TransformationResult[] split = new RandomSplitTransformation(null, "site", 0.5, seeded(7)).apply(a);
        assertEquals(8, split[0].dataset.getNsamples() + split[1].dataset.getNsamples());
        assertThrows(InvalidInputException.class, () -> new RandomSplitTransformation("color", "site", 0.5, seeded(8)).apply(a));
    }

    @Test
    void bigCsvAnnotationsReadColumnsLazily() throws IOException {
        // traverseAll yields the columns in file order, so skipping two reaches site.
        LazyLoadColumnDataMap lazy = LazyLoadColumnDataMap.from(DataSource.readingFromPath(dir.resolve("a.csv")));
        assertEquals(List.of("s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8"), lazy.sampleHeaders());
        assertEquals(List.of("A", "A", "B", "B", "C", "C", "D", "D"), List.of(lazy.traverseAll().skip(2).findFirst().get().values()));
    }
}
