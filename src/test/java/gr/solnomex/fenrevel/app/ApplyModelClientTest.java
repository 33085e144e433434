/*
 * Runs ApplyModelClient in a child JVM built from the current Java home and class path, as a user
 * starts it, and checks its exit code, console output and written CSV. Inspection uses -n with a
 * model file; applying a model uses -m, -i and -o. Model variants are made by string replacement
 * on the example or resource JSON, and a replacement that finds no match changes nothing and
 * raises no error. The expected exit codes are 0 for success, 1 for no arguments, 2 for an
 * unsupported format version, and 3 for a missing file, a file with no version, or data lacking a
 * signature variable.
 */
package gr.solnomex.fenrevel.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.PredictionsCollection;
import gr.solnomex.lib.datavec.prediction.SurvivalPrediction;
import gr.solnomex.lib.models.DecisionTreeModel;
import gr.solnomex.lib.models.Model;
import gr.solnomex.lib.models.decisiontree.LessThanSplittingRule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in its own JVM, as a user starts it, on the README's example files.
 */
class ApplyModelClientTest {

    /**
     * This is a relative path, so the tests expect the project root, where examples/ lies, as the
     * working directory.
     */
    static final Path MODEL = Path.of("examples", "model.json");

    @TempDir
    Path dir;

    /**
     * output holds stdout and stderr merged.
     */
    record Run(int exitCode, String output) {
    }

    static Run run(String... args) throws IOException, InterruptedException {
        // Uses the java launcher and class path of the running JVM, so the child sees the same
        // classes as the test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ApplyModelClient.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, because waiting first could stall once the child
        // fills the pipe buffer. Stderr is merged into this stream, so the client's error text
        // ends up in the assertion messages.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    @Test
    void inspectPrintsVersionModelSignatureAndSynopsis() throws Exception {
        Run run = run("-n", MODEL.toString());
        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("Model created by JAD version:\n  1.0.0"), run.output());
        assertTrue(run.output().contains("Ridge Logistic Regression Model"), run.output());
        assertTrue(run.output().contains("Signature variables:\n  age,dose"), run.output());
        assertTrue(run.output().contains("Analysis type: CLASSIFICATION"), run.output());
        // Replaces the tree's less-than rule on variable 0 with a set rule on variable 1 whose
        // members are 5 and 2; the inspector prints the set sorted, as {2, 5}.
        Path tree = Files.writeString(dir.resolve("set-split.json"), Files.readString(MODELS.resolve("decision-tree.json"))
                .replace("\"LessThanSplittingRule\",\"threshold\":48.0,\"variableIndex\":0", "\"InsideSetSplittingRule\",\"set\":[5,2],\"variableIndex\":1"));
        Run set = run("-n", tree.toString());
        assertEquals(0, set.exitCode(), set.output());
        assertTrue(set.output().contains("1 in {2, 5}\n"), set.output());
    }

    @Test
    void inspectOfUnsupportedFormatVersionExitsWith2() throws Exception {
        Path model = dir.resolve("model.json");
        // Only the format version field changes; the client's error names the supported versions
        // and the file's own version.
        Files.writeString(model, Files.readString(MODEL).replace("\"version\": 1", "\"version\": 7"));
        Run run = run("-n", model.toString());
        assertEquals(2, run.exitCode(), run.output());
        assertTrue(run.output().contains("Supported model versions:  [1]"), run.output());
        assertTrue(run.output().contains("Specified model's version: 7"), run.output());
    }

    @Test
    void inspectOfMissingOrUnversionedFileExitsWith3() throws Exception {
        // The name of the missing file's exception appears in the output; a file that has
        // jadVersion but no version field also exits with 3.
        Run missing = run("-n", dir.resolve("absent.json").toString());
        assertEquals(3, missing.exitCode(), missing.output());
        assertTrue(missing.output().contains("NoSuchFileException"), missing.output());
        Path bare = dir.resolve("bare.json");
        Files.writeString(bare, "{\"jadVersion\": \"1.0.0\"}");
        assertEquals(3, run("-n", bare.toString()).exitCode());
    }

    @Test
    void applyWritesClassProbabilitiesPerSample() throws Exception {
        Path output = dir.resolve("predictions.csv");
        Run run = run("-m", MODEL.toString(), "-i", "examples/data.csv", "-o", output.toString());
        assertEquals(0, run.exitCode(), run.output());
        List<String> lines = Files.readAllLines(output);
        assertEquals("Sample name,Prob ( class = no ),Prob ( class = yes )", lines.get(0));
        // The example model is logistic with intercept -1, age weight 0.02 and dose weight 0.5.
        // Sample p1 (age 30, dose 1.5) gives z = -1 + 0.6 + 0.75 = 0.35, and the sigmoid of z is
        // the first column, class no.
        double p1 = 1 / (1 + Math.exp(-(-1 + 0.02 * 30 + 0.5 * 1.5)));
        assertRow(lines.get(1), "p1", p1, 1 - p1);
        // The header plus three samples.
        assertEquals(4, lines.size());
    }

    @Test
    void preprocessorOfTheModelFileImputesEmptyCells() throws Exception {
        Path model = dir.resolve("imputing.json");
        // Replaces the identity preprocessor with mean imputation, using 40 for age and 1.0 for
        // dose. Sample p3 has age 45 and an empty dose cell, which yields NaN without imputation,
        // as a later test checks. With dose filled as 1.0, z = -1 + 0.9 + 0.5 = 0.4.
        Files.writeString(model, Files.readString(MODEL).replace("\"type\": \"IdentityPreprocessor\"",
                "\"type\": \"MeanImputationFactory$MeanImputationPreprocessor\", \"datameans\": [40, 1.0], \"continuousVariables\": [\"age\", \"dose\"]"));
        Path output = dir.resolve("predictions.csv");
        Run run = run("-m", model.toString(), "-i", "examples/data.csv", "-o", output.toString());
        assertEquals(0, run.exitCode(), run.output());
        double p3 = 1 / (1 + Math.exp(-(-1 + 0.02 * 45 + 0.5 * 1.0)));
        assertRow(Files.readAllLines(output).get(3), "p3", p3, 1 - p3);
    }

    /**
     * Cell 0 is the sample name and the rest parse as doubles compared within 1e-12, so no cell
     * may contain a comma.
     */
    static void assertRow(String line, String sample, double... values) {
        String[] cells = line.split(",");
        assertEquals(sample, cells[0]);
        assertArrayEquals(values, Arrays.stream(cells).skip(1).mapToDouble(Double::parseDouble).toArray(), 1e-12);
    }

    /**
     * Resource models that are all scored against the same three-sample data.csv.
     */
    static final Path MODELS = Path.of("src", "test", "resources", "models");

    /**
     * Each call starts a new JVM and writes to a CSV named after the model, so repeated calls for
     * one model overwrite the same file. Only the data rows are returned, each split into cells.
     */
    List<String[]> apply(String model, String header) throws Exception {
        Path output = dir.resolve(model + ".csv");
        Run run = run("-m", MODELS.resolve(model + ".json").toString(), "-i", MODELS.resolve("data.csv").toString(), "-o", output.toString());
        assertEquals(0, run.exitCode(), model + ": " + run.output());
        List<String> lines = Files.readAllLines(output);
        assertEquals("Sample name," + header, lines.get(0), model);
        assertEquals(4, lines.size(), model);
        return lines.stream().skip(1).map(line -> line.split(",")).toList();
    }

    @Test
    void classificationModelsGiveOneProbabilityColumnPerClass() throws Exception {
        // For every listed model, each row's first probability lies in [0, 1], and the two
        // probabilities sum to 1 within 1e-9.
        for (String model : List.of("onevsall-logistic", "support-vector-classifier", "naive-bayes", "decision-tree",
                "onevsall-boosted-trees", "bagged", "trivial")) {
            for (String[] row : apply(model, "Prob ( class = no ),Prob ( class = yes )")) {
                double no = Double.parseDouble(row[1]);
                assertTrue(0 <= no && no <= 1, model);
                assertEquals(1, no + Double.parseDouble(row[2]), 1e-9, model);
            }
        }
        // The tree's leaf values are compared as exact strings, so the way the numbers are printed
        // is checked too.
        assertEquals(List.of("0.9", "0.2", "0.9"), apply("decision-tree", "Prob ( class = no ),Prob ( class = yes )").stream().map(r -> r[1]).toList());
        assertTrue(Double.parseDouble(apply("support-vector-classifier", "Prob ( class = no ),Prob ( class = yes )").get(1)[2]) > 0.5);
        // This model's probability of no for sample 1 is the sigmoid of 1 - 0.6 + 0.75 = 1.15.
        assertEquals(1 / (1 + Math.exp(-(1 - 0.02 * 30 + 0.5 * 1.5))), Double.parseDouble(apply("onevsall-logistic", "Prob ( class = no ),Prob ( class = yes )").get(0)[1]), 1e-12);
    }

    @Test
    void sigmoidSupportVectorProbabilitiesFollowTheModelsClassLabels() throws Exception {
        List<List<String>> rows = new ArrayList<>();
        for (String label : List.of("[0,1]", "[1,0]")) {
            // Sets the model's probability flag to 0 and the sigmoid parameters to 2.0 and 0.0,
            // then runs it twice, once with each order of the class labels.
            Path model = Files.writeString(dir.resolve("svc.json"), Files.readString(MODELS.resolve("support-vector-classifier.json"))
                    .replace("\"probability\":1", "\"probability\":0").replace("\"probsA\":null,\"probsB\":null", "\"probsA\":[2.0],\"probsB\":[0.0]")
                    .replace("\"label\":[0,1]", "\"label\":" + label));
            Path output = dir.resolve("svc.csv");
            assertEquals(0, run("-m", model.toString(), "-i", MODELS.resolve("data.csv").toString(), "-o", output.toString()).exitCode());
            rows.add(Arrays.asList(Files.readAllLines(output).get(1).split(",")));
        }
        // Reversing the label order must swap the two probability columns of sample p1.
        assertEquals(List.of("p1", rows.get(0).get(2), rows.get(0).get(1)), rows.get(1));
    }

    @Test
    void equalModelsHashAlikeAndTreesWithOtherRulesDiffer() throws Exception {
        // Reading the same text twice with Json.read must give models with equal hash codes; the
        // trivial model, with a null p, must also compare equal.
        String cox = "{\"type\":\"CoxRegressionModel\",\"time00\":2.0,\"coef\":[0.03,-0.4],\"lambda0\":[[2.0,0.1],[5.0,0.3]],\"transformer\":{\"type\":\"IdentityVariableTransformer\"}}";
        assertEquals(Json.read(cox, Model.class).hashCode(), Json.read(cox, Model.class).hashCode());
        String trivial = "{\"type\":\"TrivialModel\",\"transformer\":{\"type\":\"IdentityVariableTransformer\"},\"p\":null}";
        assertEquals(Json.read(trivial, Model.class), Json.read(trivial, Model.class));
        DecisionTreeModel low = DecisionTreeModel.makeLeafNode(new Prediction(1));
        DecisionTreeModel high = DecisionTreeModel.makeLeafNode(new Prediction(2));
        // The two trees share their leaves and differ only in the first argument of the splitting
        // rule, so equality must look into the rule.
        assertNotEquals(DecisionTreeModel.makeBranchNode(low, high, new LessThanSplittingRule(1, 0)),
                DecisionTreeModel.makeBranchNode(low, high, new LessThanSplittingRule(2, 0)));
    }

    @Test
    void regressionAndSurvivalModelsGiveOneColumn() throws Exception {
        // Exact predicted values for the three samples, within 1e-9.
        assertArrayEquals(new double[] {8.5, 19.1, 13.7},
                apply("linear-regression", "Predicted Value").stream().mapToDouble(r -> Double.parseDouble(r[1])).toArray(), 1e-9);
        List<String[]> svr = apply("support-vector-regressor", "Predicted Value");
        // Only the order is checked here: sample 1 below sample 3 below sample 2. The cox check
        // below expects the same order of mortality.
        assertTrue(Double.parseDouble(svr.get(0)[1]) < Double.parseDouble(svr.get(2)[1]) && Double.parseDouble(svr.get(2)[1]) < Double.parseDouble(svr.get(1)[1]));
        // The zero model gives one constant for every sample.
        assertEquals(List.of("16.2", "16.2", "16.2"), apply("zero-model", "Predicted Value").stream().map(r -> r[1]).toList());
        List<String[]> cox = apply("cox-regression", "Predicted Average Mortality");
        assertTrue(Double.parseDouble(cox.get(0)[1]) < Double.parseDouble(cox.get(2)[1]) && Double.parseDouble(cox.get(2)[1]) < Double.parseDouble(cox.get(1)[1]));
    }

    @Test
    void binaryPredictionsKeepTheirClassAndSurvivalPredictionsTheirTimePoints() {
        // After the round trip through PredictionsCollection, the predicted class comes back as 1,
        // where the larger score 0.7 sits, and both scores are kept.
        Prediction[] back = PredictionsCollection.fromPredictionArray(new Prediction[] {new CategoricalPrediction(new double[] {0.3, 0.7})}).toPredictions();
        assertEquals(1, back[0].getPrediction());
        assertArrayEquals(new double[] {0.3, 0.7}, ((CategoricalPrediction) back[0]).getScores(), 1e-12);
        // A survival prediction with a three-point table equals one built without a table and
        // hashes alike, so equality and hashing leave the time points out.
        SurvivalPrediction hazard = new SurvivalPrediction(2, new double[][] {{1, 2, 3}, {0.1, 0.2, 0.3}});
        assertEquals(3, hazard.numTimePoints());
        assertEquals(new SurvivalPrediction(2), hazard);
        assertEquals(new SurvivalPrediction(2).hashCode(), hazard.hashCode());
    }

    @Test
    void missingSignatureVariableIsAnErrorAndAnEmptyCellIsNoNumber() throws Exception {
        // An input lacking the dose column must fail with 3 before any output file is created.
        Path input = Files.writeString(dir.resolve("no-dose.csv"), "id,age\np1,30\n");
        Path output = dir.resolve("out.csv");
        Run run = run("-m", MODEL.toString(), "-i", input.toString(), "-o", output.toString());
        assertEquals(3, run.exitCode(), run.output());
        assertTrue(Files.notExists(output));
        assertEquals(0, run("-m", MODEL.toString(), "-i", "examples/data.csv", "-o", output.toString()).exitCode());
        // In the example data p3 has an empty cell, which reaches the model as no number, so both
        // probabilities print as NaN.
        assertEquals("p3,NaN,NaN", Files.readAllLines(output).get(3));
    }

    @Test
    void versionComesFromTheApplicationFileAndNoArgumentsPrintTheUsage() throws Exception {
        Run version = run("-v");
        assertEquals(0, version.exitCode());
        // strip drops surrounding whitespace, such as a line end.
        assertEquals("1.0.0", version.output().strip());
        Run usage = run();
        // With no arguments the client prints the usage text, which names the jar, and exits with
        // 1.
        assertEquals(1, usage.exitCode());
        assertTrue(usage.output().contains("java -jar apply-model-client-1.0.0.jar [options]"), usage.output());
    }
}
