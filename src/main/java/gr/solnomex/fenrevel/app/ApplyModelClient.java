/*
 * Runs a saved analysis model from the command line: it loads a serialized ExportModel, reads a
 * CSV, computes predictions and writes one score row per sample to a CSV. -v prints the version
 * and -n prints model details instead of predicting. Application metadata is read first, because
 * the usage text and version output need it. Failures end the process with the exit codes listed
 * above main, each through its own handler.
 */
package gr.solnomex.fenrevel.app;

import com.fenrevel.library.jaddatamaker.dataaccess.DataNavigator;

import gr.solnomex.fenrevel.app.results.PredictionProcessor;
import gr.solnomex.jaddatamaker.util.PredictionFileHeaders;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.models.ExportModel;
import gr.solnomex.lib.serial.UnsupportedSerializedFormException;
import gr.solnomex.lib.serial.VersionedSerializer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public final class ApplyModelClient {

    private static Dataset loadDataset(String file, ExportModel emodel) throws Exception {
        // No binary or ordinal variable names are given; the categorical names come from the
        // model, and the variable lists come from the model's signature. Only the data part of the
        // loaded result is returned.
        DataNavigator dataNavigator = DataNavigator.locatedAt(Path.of(file));
        String[] binary = new String[] {};
        String[] ord = new String[] {};
        String[] categ = getCategoricalVars(emodel);
        return TestsetLoader.readDataFromFile(dataNavigator, null, binary, categ, ord,
                emodel.getSig().getVariables(), emodel.getSig().getMetaVariables(), new VariableMetaData[] {})
                .data();
    }

    private static String[] getHeaders(String atype, VariableMetaData metaData) {
        // Classification gives one probability column per outcome class, in value-map index order,
        // so 3 classes give 3 headers; survival and regression give a single column. Any other
        // type returns null.
        switch (atype) {
            case "CLASSIFICATION":
                String[] ret = new String[metaData.getValueMap().getNumValues()];
                for (int i = 0; i < ret.length; i++)
                    ret[i] = PredictionFileHeaders
                            .classificationProbabilityHeader(metaData.getValueMap().mapValue(i));
                return ret;
            case "SURVIVAL":
                return new String[] { PredictionFileHeaders.survivalPredictionHeader() };
            case "REGRESSION":
                return new String[] { PredictionFileHeaders.regressionPredictionHeader() };
            default:
                return null;
        }
    }

    private static ExportModel loadModel(String file) throws IOException {
        // The stream is closed by try-with-resources, and UnsupportedSerializedFormException
        // propagates so that main can report a version mismatch.
        try (InputStream is = Files.newInputStream(Paths.get(file))) {
            return VersionedSerializer.readFrom(is, ExportModel.class);
        }
    }

    private static String[] getCategoricalVars(ExportModel model) {
        ArrayList<String> cat_list = new ArrayList<String>();
        // Scans the signature's meta-variables and keeps the names of those whose value map is a
        // CategoricalValueMap.
        for (VariableMetaData vmeta : model.getSig().getMetaVariables()) {
            if (vmeta.getValueMap() instanceof CategoricalValueMap) {
                cat_list.add(vmeta.getName());
            }
        }
        return cat_list.toArray(new String[0]);
    }

    private static void printVersion(String version) {
        System.out.println(version);
    }

    private static void printPredictions(Dataset data, double[][] preds, String[] class_names, String filedest)
            throws IOException {
        // Row i of preds must belong to sample i; every output row is the sample name followed by
        // its scores, separated by commas, under a header of the sample column plus class_names.
        Sample[] samples = data.asSamples();
        try (FileWriter fw = new FileWriter(filedest, StandardCharsets.UTF_8)) {
            fw.write(PredictionFileHeaders.sampleHeader());
            fw.write(',');
            fw.write(String.join(",", class_names));
            fw.write('\n');
            for (int i = 0; i < samples.length; i++) {
                fw.write(samples[i].getName());
                for (int j = 0; j < preds[i].length; j++) {
                    fw.write(',');
                    fw.write(String.valueOf(preds[i][j]));
                }
                fw.write('\n');
            }

        }
    }

    private static void printUsage(String executableName) {
        System.out.println();
        System.out.println("Usage:");
        System.out.println();
        System.out.println(String.format("    java -jar %s.jar [options]", executableName));
        System.out.println();
        System.out.println("with options:");
        System.out.println();
        System.out.println("    -m, --model   model_file    Apply analysis model in model_file");
        System.out.println("    -i, --input   csv_file      to input data in csv_file");
        System.out.println("    -o, --output  output_file   and write predictions to output_file");
        System.out.println();
        System.out.println("or");
        System.out.println();
        System.out.println("    -n, --inspect model_file    Inspect analysis model in model_file");
        System.out.println();
        System.out.println("or");
        System.out.println();
        System.out.println("    -v, --version               Displays version");
        System.out.println();
    }

    private static void printModelInfo(ExportModel model) {
        System.out.println();
        System.out.println("Model created by JAD version:");
        System.out.println("  " + model.getJadVersion());
        System.out.println();
        System.out.println("Model:");
        System.out.println("  " + model.getModel());
        System.out.println();
        System.out.println("Signature variables:");
        System.out.println("  " + String.join(",", model.getSig().getVariables()));
        System.out.println();
        System.out.println("Analysis info:");
        System.out.println("  " + model.getAnalysisSynopsis());
        System.out.println();
    }

    /*
     * *Exit Code*
     * 0 normal
     * 1 usage (missing arguments)
     * 2 model's version not supported
     * 3 other error
     * 4 couldn't read metadata (version, executable name)
     */
    public static void main(String[] args) throws Exception {

        Properties properties = new Properties();
        try {
            // Properties.load parses key=value lines; a missing resource or read error goes to
            // handlePropertiesError and exit code 4.
            properties.load(ApplyModelClient.class.getClassLoader().getResourceAsStream("application.yml"));
        } catch (Exception e) {
            handlePropertiesError(e);
        }

        String version = properties.getProperty("app.version");
        // Replaces the %v placeholder in the executable name with the app version for the usage
        // text.
        String executableName = properties.getProperty("app.executableName").replace("%v", version);

        Options options = new Options();
        options.addOption(new Option("m", "model", true, "Apply analysis model"));
        options.addOption(new Option("i", "input", true, "Input data (CSV)"));
        options.addOption(new Option("o", "output", true, "Output file for predictions"));
        options.addOption(new Option("n", "inspect", true, "Inspect analysis model"));
        options.addOption(new Option("v", "version", false, "Display version"));

        CommandLineParser parser = new DefaultParser();
        // A parse error is outside any try block and propagates out of main.
        CommandLine cmd = parser.parse(options, args);

        // The version check comes first, so -v wins over every other option.
        if (cmd.hasOption('v')) {
            printVersion(version);
            System.exit(0);
        }

        // The error handlers exit with their own codes, so exit 0 is reached only after successful
        // inspection.
        if (cmd.hasOption('n')) {
            try {
                printModelInfo(loadModel(cmd.getOptionValue('n')));
            } catch (UnsupportedSerializedFormException e) {
                handleVersionMismatch(e);
            } catch (Exception e) {
                handleOtherError(e);
            }
            System.exit(0);
        }

        // Applying a model needs all three of -m, -i and -o.
        if (!cmd.hasOption('i') || !cmd.hasOption('o') || !cmd.hasOption('m')) {
            printUsage(executableName);
            System.exit(1);
        }

        String model = cmd.getOptionValue('m');
        String input = cmd.getOptionValue('i');
        String output = cmd.getOptionValue('o');

        try {
            ExportModel m = loadModel(model);
            System.out.println("Successfully loaded model from " + model);
            Dataset d = loadDataset(input, m);
            System.out.println("Successfully loaded input dataset from " + input);
            // The analysis type selects how predictions are turned into score columns.
            PredictionProcessor pp = PredictionProcessor.newInstance(m.getAnalysisSynopsis().getType());
            Prediction[] preds = m.predictTest(d);
            // Headers come from the model's first outcome metadata.
            printPredictions(d, pp.getScoresUnlabeled(preds),
                    getHeaders(m.getAnalysisSynopsis().getType(), m.getOutcomeMetas()[0]), output);
            System.out.println("Successfully wrote predictions to " + output);

        } catch (UnsupportedSerializedFormException e) {
            handleVersionMismatch(e);
        } catch (Exception e) {
            handleOtherError(e);
        }

    }

    /**
     * Exit code 2 reports the supported versions next to the model's own.
     */
    private static void handleVersionMismatch(UnsupportedSerializedFormException e) {
        System.out.println("This model executor is not compatible with the specified model.");
        System.out.println("Supported model versions:  " + VersionedSerializer.supportedVersions());
        System.out.println("Specified model's version: " + e.version);
        System.exit(2);
    }

    /**
     * Exit code 3 covers every failure that is not a version mismatch.
     */
    private static void handleOtherError(Exception e) {
        System.out.println("An error has occurred:");
        e.printStackTrace();
        System.exit(3);
    }

    private static void handlePropertiesError(Exception e) {
        System.out.println("Unable to read executable's metadata:");
        e.printStackTrace();
        System.exit(4);
    }

}
