package gr.solnomex.fenrevel.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    static final Path MODEL = Path.of("examples", "model.json");

    @TempDir
    Path dir;

    record Run(int exitCode, String output) {
    }

    static Run run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ApplyModelClient.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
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
    }

    @Test
    void inspectOfUnsupportedFormatVersionExitsWith2() throws Exception {
        Path model = dir.resolve("model.json");
        Files.writeString(model, Files.readString(MODEL).replace("\"version\": 1", "\"version\": 7"));
        Run run = run("-n", model.toString());
        assertEquals(2, run.exitCode(), run.output());
        assertTrue(run.output().contains("Supported model versions:  [1]"), run.output());
        assertTrue(run.output().contains("Specified model's version: 7"), run.output());
    }

    @Test
    void inspectOfMissingOrUnversionedFileExitsWith3() throws Exception {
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
        double p1 = 1 / (1 + Math.exp(-(-1 + 0.02 * 30 + 0.5 * 1.5)));
        assertRow(lines.get(1), "p1", p1, 1 - p1);
        assertEquals(4, lines.size());
    }

    @Test
    void preprocessorOfTheModelFileImputesEmptyCells() throws Exception {
        Path model = dir.resolve("imputing.json");
        Files.writeString(model, Files.readString(MODEL).replace("\"type\": \"IdentityPreprocessor\"",
                "\"type\": \"MeanImputationFactory$MeanImputationPreprocessor\", \"datameans\": [40, 1.0], \"continuousVariables\": [\"age\", \"dose\"]"));
        Path output = dir.resolve("predictions.csv");
        Run run = run("-m", model.toString(), "-i", "examples/data.csv", "-o", output.toString());
        assertEquals(0, run.exitCode(), run.output());
        double p3 = 1 / (1 + Math.exp(-(-1 + 0.02 * 45 + 0.5 * 1.0)));
        assertRow(Files.readAllLines(output).get(3), "p3", p3, 1 - p3);
    }

    static void assertRow(String line, String sample, double... values) {
        String[] cells = line.split(",");
        assertEquals(sample, cells[0]);
        assertArrayEquals(values, Arrays.stream(cells).skip(1).mapToDouble(Double::parseDouble).toArray(), 1e-12);
    }
}
