package gr.solnomex.fenrevel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
}
