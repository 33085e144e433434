/*
 * Checks the metric-result types and a few shared helpers. It covers their JSON form and
 * read-back, how each kind sorts, and how ratios against a reference metric are computed. The
 * helpers are stage keys, metric names, tuning effort, configuration parameters and timing. The
 * factories auc and error build fixed metrics from a single value, so several can be compared.
 * Tests share no fixtures, but the timing test resets the shared registry of recorded durations at
 * its end.
 */
package gr.solnomex.lib.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.automl.ml.modelselection.metric.MetricMeta;
import gr.solnomex.lib.automl.ml.modelselection.metric.continuous.ContMiOld;
import gr.solnomex.lib.automl.ml.modelselection.metric.continuous.ContinuousMetricInfo;
import gr.solnomex.lib.common.metric.MetricId;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.common.util.Performance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricDataTest {

    /**
     * Builds a standard metric with bounds 0.1 either side of the value; its b-values are value +
     * 0.1, a NaN and value - 0.1, and for 0.8 the JSON check expects b_values [0.7000000000000001,
     * 0.9], so the NaN is not written and the rest come out ascending.
     */
    static StandardMetricData auc(double value) {
        return new StandardMetricData(value, value - 0.1, value + 0.1, new double[] {value + 0.1, Double.NaN, value - 0.1},
                new ContinuousMetricInfo(0.5), 0.0, 1.0, "Area Under The Curve", "AUC");
    }

    /**
     * Builds a negative metric whose value, bounds and single b-value are all equal; the sorting
     * and ratio tests show that smaller is better for this kind.
     */
    static NegativeStandardMetricData error(double value) {
        return new NegativeStandardMetricData(value, value, value, new double[] {value}, new ContinuousMetricInfo(0.5), 0, 1, "Error", "ERR");
    }

    @Test
    void standardMetricIsWrittenWithSnakeCaseKeysAndReadBack() throws Exception {
        StandardMetricData metric = auc(0.8);
        String json = Json.writeAsString(metric);
        // Each fragment pins one snake_case key: the type tag, the cleaned b-values, both bounds,
        // the short name, and the meta info nested twice under info.
        for (String key : List.of("\"type\":\"stdmetricdata\"", "\"b_values\":[0.7000000000000001,0.9]", "\"lower_bound\":0.0",
                "\"upper_bound\":1.0", "\"short_name\":\"AUC\"", "\"mi\":{\"info\":{\"info\":0.5}}")) {
            assertTrue(json.contains(key), key + " in " + json);
        }
        StandardMetricData back = Json.read(json, StandardMetricData.class);
        assertEquals(metric, back);
        assertEquals(1.0, back.upperBound());
        assertEquals("AUC", back.metricId());
        // The metric was built with info 0.5, so the 0.3 here can only come from withThreshold.
        assertEquals("ContinuousMetricInfo:0.3", metric.withThreshold(0.3).getMetricInfo().toString());
    }

    @Test
    void otherMetricKindsAreReadBackAsWritten() throws Exception {
        // Each metric is read back through the base type MetricData, so the type tag written into
        // the JSON has to select the concrete class.
        List<MetricData> metrics = List.of(error(0.2),
                new MultiMetricData(0.6, 0.5, 0.7, new double[] {0.5, 0.7}, new ContinuousMetricInfo(0.5), 0, 1, "F1 Score", "F1", "yes", "F1"),
                new RocMultiMetricData(0.6, 0.5, 0.7, new double[] {0.5, 0.7}, new ContinuousMetricInfo(0.5), 0, 1, "AUC", "AUC", "yes"));
        for (MetricData metric : metrics) {
            MetricData back = Json.read(Json.writeAsString(metric), MetricData.class);
            assertEquals(metric, back);
            assertEquals(metric.className(), back.className());
            assertEquals(metric.upperBound(), back.upperBound());
        }
    }

    @Test
    void metricMetaIsReadFromOldAndNewForms() throws Exception {
        // MetricMeta accepts a bare number, the nested map form, and null, which gives null;
        // ContMiOld reads the flat form that carries an extra meta_info field.
        assertEquals(new ContinuousMetricInfo(0.4), MetricMeta.fromJsonObject(0.4));
        assertEquals(new ContinuousMetricInfo(0.4), MetricMeta.fromJsonObject(Map.of("info", Map.of("info", 0.4))));
        assertNull(MetricMeta.fromJsonObject(null));
        assertEquals("ContinuousMetricInfo:0.4", Json.read("{\"info\": 0.4, \"meta_info\": \"old\"}", ContMiOld.class).toString());
        assertEquals(new ContinuousMetricInfo(0.4), Json.read("{\"info\": {\"info\": 0.4}}", MetricMeta.class));
    }

    @Test
    void orderingFollowsEachKind() {
        List<MetricData> standard = new ArrayList<>(List.of(auc(0.9), auc(0.6), auc(0.8)));
        // Both kinds sort from worst to best: standard metrics ascend, negative ones descend, so
        // the best value always ends up last.
        Collections.sort(standard);
        assertEquals(List.of(0.6, 0.8, 0.9), standard.stream().map(MetricData::getValue).toList());
        List<MetricData> negative = new ArrayList<>(List.of(error(0.1), error(0.3), error(0.2)));
        Collections.sort(negative);
        assertEquals(List.of(0.3, 0.2, 0.1), negative.stream().map(MetricData::getValue).toList());
        // A simple metric compares as equal to a standard one, even though their values differ.
        assertEquals(0, new SimpleMetricData(1, 1, 1, new double[] {1}).compareTo(auc(0.5)));
    }

    @Test
    void relativeRatiosMeasureTheShortfall() {
        // The ratio is the shortfall as a fraction of the reference: (0.8 - 0.6) / 0.8 = 0.25, and
        // a metric above the reference gives 0.
        assertEquals(0.25, auc(0.6).relativeRatio(0.8), 1e-12);
        assertEquals(0.0, auc(0.9).relativeRatio(0.8));
        // For the negative kind the excess over the reference counts instead: (0.3 - 0.2) / 0.2 =
        // 0.5, and being below it gives 0.
        assertEquals(0.5, error(0.3).relativeRatio(0.2), 1e-12);
        assertEquals(0.0, error(0.1).relativeRatio(0.2));

        MetricData mine = new StandardMetricData(0.6, 0.5, 0.7, new double[] {0.6, 0.4}, null, 0, 1, "AUC", "AUC");
        MetricData best = new StandardMetricData(0.8, 0.7, 0.9, new double[] {0.8, 0.5}, null, 0, 1, "AUC", "AUC");
        // b_values are sorted: mine [0.4, 0.6], best [0.5, 0.8]; keys pair them up crosswise.
        mine.setBValInds(new HashMap<>(Map.of(1, 0, 2, 1, 3, 1)));
        best.setBValInds(new HashMap<>(Map.of(1, 1, 2, 0)));
        // The value gives 0.25 as above. Key 1 pairs mine 0.4 with best 0.8, giving 0.5. Key 2
        // pairs mine 0.6 with best 0.5, giving 0 because mine is higher. Key 3 is absent from best
        // and yields no ratio. The two ratios come out ascending, and the bounds are their minimum
        // and maximum.
        SimpleMetricData ratio = mine.relativeRatio(best);
        assertEquals(0.25, ratio.getValue(), 1e-12);
        assertArrayEquals(new double[] {0.0, 0.5}, ratio.getBValues(), 1e-12);
        assertEquals(0.0, ratio.lowerBound());
        assertEquals(0.5, ratio.upperBound(), 1e-12);
    }

    @Test
    void stageKeysAreJsonMapKeys() throws Exception {
        // The keys are written by the library and read back with a plain ObjectMapper, so each
        // key's string form must parse back to an equal key.
        Map<StageKey, String> map = Map.of(StageKey.of(AnalysisStage.AISTAGE, "2"), "x", StageKey.of(AnalysisStage.FINISHED), "y");
        String json = Json.writeAsString(map);
        assertEquals(map, new ObjectMapper().readValue(json, new TypeReference<Map<StageKey, String>>() {}));
        assertEquals("AHPS phase_2", StageKey.of(AnalysisStage.AISTAGE, "2").toString());
    }

    @Test
    void namesAndParametersParse() throws Exception {
        // Every constant round-trips through its string form, while the lowercase "auc" is not
        // accepted.
        for (MetricId id : MetricId.values()) {
            assertEquals(id, MetricId.fromString(id.asString()));
        }
        assertThrows(IllegalArgumentException.class, () -> MetricId.fromString("auc"));
        // fromStr maps the label "typical" to NORMAL and returns null for "benchmark", although
        // BENCHMARK exists as a constant with a progress step of 0.1.
        assertEquals(TuningEffort.NORMAL, TuningEffort.fromStr("typical"));
        assertNull(TuningEffort.fromStr("benchmark"));
        assertEquals(0.1, TuningEffort.getProgressUpdateStep(TuningEffort.BENCHMARK));
        ConfParams params = ConfParams.builder().add("k", 3).build();
        // The value comes back as an Integer equal to the boxed 3, not as another numeric type.
        assertEquals(3, Json.read(Json.writeAsString(params), ConfParams.class).lookup("k"));
    }

    @Test
    void performanceAddsUpStoppedWatchesPerName() throws Exception {
        // The timer is registered under the class's simple name, a dot and the label, and named
        // then refuses to register that name again.
        Performance p = Performance.of(MetricDataTest.class, "sleep");
        assertThrows(IllegalArgumentException.class, () -> Performance.named("MetricDataTest.sleep"));
        // Only the roughly 5 ms before stop count; the 50 ms sleep before the watch closes must
        // not, so closing a stopped watch adds nothing.
        try (Performance.Stopwatch watch = p.start()) {
            Thread.sleep(5);
            watch.stop();
            Thread.sleep(50);
        }
        assertTrue(p.duration().toMillis() >= 5 && p.duration().toMillis() < 50, p.duration().toString());
        // The registry lists the timer by name once its duration is non-zero, and resetAll puts
        // its duration back to zero.
        assertTrue(Performance.allNonZeroDurations().containsKey("MetricDataTest.sleep"));
        Performance.resetAll();
        assertTrue(p.duration().isZero());
    }
}
