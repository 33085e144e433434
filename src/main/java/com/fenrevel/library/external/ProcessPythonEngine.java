/*
 * Runs a Python 3 script as a child process and hands over data through files. Each public method
 * writes the arguments text to an "in-" temp file, picks a fresh "out-" name, runs the process to
 * completion and reads that output file as text or bytes. The finally block deletes every file
 * that was created, even on failure. IOException and InterruptedException are rethrown wrapped in
 * PythonEngineException.
 */
package com.fenrevel.library.external;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessPythonEngine implements PythonEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(PythonEngine.class);
    private static final int TIMEOUT_HOURS = 1;
    private static final Map<String, String> EXTRACTED = new HashMap<>();

    @Override
    public String eval(String scriptPath, String arguments, int numCores) {
        String input = null;
        String output = null;
        try {
            input = storeToTmpFile(arguments);
            // Only a name is chosen here, resolved against the working directory. The script gets
            // it as its second argument, and if it writes nothing the read below throws an
            // IOException, which becomes a PythonEngineException.
            output = outputUUID();
            runProcessTillFinish(scriptPath, input, output, numCores);
            return Files.readString(Paths.get(output));
        } catch (IOException | InterruptedException e) {
            throw new PythonEngineException(e);
        } finally {
            cleanUp(input);
            cleanUp(output);
        }
    }

    @Override
    public String evalScript(String script, String arguments, int numCores) {
        String input = null;
        String output = null;
        String tmpPyFile = null;
        try {
            input = storeToTmpFile(arguments);
            output = outputUUID();
            // The source is written to a "script-" temp file so it runs through the same launch
            // path as a script path would.
            tmpPyFile = storeToTmpFile("script-", script);
            runProcessTillFinish(tmpPyFile, input, output, numCores);
            return Files.readString(Paths.get(output));
        } catch (IOException | InterruptedException e) {
            throw new PythonEngineException(e);
        } finally {
            cleanUp(tmpPyFile);
            cleanUp(input);
            cleanUp(output);
        }
    }

    @Override
    public byte[] evalAsBytes(String scriptPath, String arguments, int numCores) {
        String input = null;
        String output = null;
        try {
            input = storeToTmpFile(arguments);
            output = outputUUID();
            runProcessTillFinish(scriptPath, input, output, numCores);
            return Files.readAllBytes(Paths.get(output));
        } catch (IOException | InterruptedException e) {
            throw new PythonEngineException(e);
        } finally {
            cleanUp(input);
            cleanUp(output);
        }
    }

    /**
     * Launches python3 with the script, input and output files as its three command-line
     * arguments. Throws PythonEngineException on timeout or on a non-zero exit code.
     */
    private void runProcessTillFinish(String scriptFile, String inputFile, String outputFile,
                                      int numCores)
            throws IOException, InterruptedException {
        // stderr is merged into stdout, so everything the script prints arrives through
        // getInputStream.
        ProcessBuilder processBuilder =
                new ProcessBuilder("python3", scriptOnDisk(scriptFile), inputFile, outputFile)
                        .redirectErrorStream(true);

        // A positive numCores caps the OpenMP, MKL, OpenBLAS and BLIS thread counts in the child's
        // environment. Zero or a negative value leaves the inherited environment unchanged.
        if (numCores > 0) {
            Map<String, String> env = processBuilder.environment();
            env.put("OMP_NUM_THREADS", Integer.toString(numCores));
            env.put("MKL_NUM_THREADS", Integer.toString(numCores));
            env.put("OPENBLAS_NUM_THREADS", Integer.toString(numCores));
            env.put("BLIS_NUM_THREADS", Integer.toString(numCores));
        }

        Process process = processBuilder.start();
        // Another thread reads until end of stream, logging each line at INFO, so that the
        // timeout below is reached even while the child keeps its output open.
        Thread output = new Thread(() -> {
            try {
                log(process.getInputStream());
            } catch (IOException e) {
                LOGGER.warn("Python output unreadable", e);
            }
        });
        output.setDaemon(true);
        output.start();
        if (!process.waitFor(TIMEOUT_HOURS, TimeUnit.HOURS)) {
            process.destroyForcibly();
            throw new PythonEngineException("Python process timeout reached");
        }
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            warn(process.getErrorStream());
            throw new PythonEngineException("Python Script error " + exitCode);
        }
    }

    /**
     * A script path that names no file on disk but one of the program's resources, such as
     * /python/python_preprocessor.py, runs from a copy of that resource made once per process.
     */
    private static synchronized String scriptOnDisk(String scriptFile) throws IOException {
        if (!EXTRACTED.containsKey(scriptFile) && !Files.exists(Paths.get(scriptFile))) {
            try (InputStream resource = ProcessPythonEngine.class.getResourceAsStream(scriptFile)) {
                if (resource == null) {
                    return scriptFile;
                }
                File copy = File.createTempFile("script-", ".py");
                copy.deleteOnExit();
                Files.copy(resource, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                EXTRACTED.put(scriptFile, copy.getPath());
            }
        }
        return EXTRACTED.getOrDefault(scriptFile, scriptFile);
    }

    private void warn(InputStream stream) throws IOException {
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader rdr = new BufferedReader(isr);
        String line;
        while ((line = rdr.readLine()) != null) {
            LOGGER.warn(line);
        }
    }

    private void log(InputStream stream) throws IOException {
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader rdr = new BufferedReader(isr);
        String line;
        while ((line = rdr.readLine()) != null) {
            LOGGER.info(line);
        }
    }

    /**
     * Encodes text with the platform default charset into a new file in the system temp directory,
     * named prefix…".tmp", and returns its path.
     */
    private String storeToTmpFile(String prefix, String args) throws IOException {
        File tmpFile = File.createTempFile(prefix, null);
        Files.copy(
                new ByteArrayInputStream(args.getBytes()),
                tmpFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return tmpFile.getPath();
    }

    private String storeToTmpFile(String args) throws IOException {
        File tmpFile = File.createTempFile("in-", null);
        Files.copy(
                new ByteArrayInputStream(args.getBytes()),
                tmpFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return tmpFile.getPath();
    }

    private String outputUUID() {
        return "out-" + UUID.randomUUID().toString();
    }

    /**
     * Accepts null so the finally blocks can pass files that were never created; the delete result
     * is ignored.
     */
    private void cleanUp(String file) {
        if (file != null) {
            new File(file).delete();
        }
    }
}
