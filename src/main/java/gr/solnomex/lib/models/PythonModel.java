/*
 * Gets predictions from a Python script run through a PythonEngine; the fitted model is held only
 * as opaque bytes. For each batch, the bytes are written to a temporary file, and a MODEL_PREDICT
 * command naming that file, the feature rows and the model type is serialised to JSON and passed
 * to the script. The JSON reply is decoded according to modelType into categorical, plain or
 * survival predictions. The temporary file is deleted in a finally block whether or not the call
 * succeeds. Single-sample and engine-free calls route into the same batch path.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.external.ExternalCommand;
import com.fenrevel.library.external.ProcessPythonEngine;
import com.fenrevel.library.external.PythonEngine;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.prediction.SurvivalPrediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.python.enums.ModelType;
import gr.solnomex.lib.models.python.enums.TaskType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class PythonModel extends Model {

    @JsonProperty("modelType")
    private final ModelType modelType;

    /**
     * Serialised Python-side model, passed to the script unchanged and never interpreted in Java.
     */
    @JsonProperty("pythonInstance")
    private final byte[] pythonInstance;

    @JsonProperty("pthToScript")
    private final String pthToScript;

    @JsonCreator
    public PythonModel(@JsonProperty("pythonInstance") byte[] pythonInstance, @JsonProperty("transformer") VariableTransformer transformer, @JsonProperty("modelType") ModelType modelType, @JsonProperty("pthToScript") String pthToScript) {
        super(transformer);
        this.modelType = modelType;
        this.pythonInstance = pythonInstance;
        this.pthToScript = pthToScript;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PythonModel that = (PythonModel) o;
        // Equality uses only the model type and the model bytes; the script path and the
        // transformer are ignored.
        return modelType == that.modelType && Arrays.equals(pythonInstance, that.pythonInstance);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: only the model bytes and the model type's value feed the hash.
        return 3 * Arrays.hashCode(pythonInstance) + 5 * modelType.value().hashCode();
    }


    private static class PythonModelPredictArgs extends ExternalCommand {

        @JsonProperty("dataset")
        private final double[][] dataset;

        @JsonProperty("model_type")
        private final String modelType;

        @JsonProperty("task_type")
        private final String taskType;

        @JsonProperty("bytesPth")
        private final String bytesPth;

        public PythonModelPredictArgs(String bytesPth, double[][] dataset, String modelType) {
            super("MODEL_PREDICT");
            this.dataset = dataset;
            this.modelType = modelType;
            this.taskType = TaskType.PREDICT.value();
            this.bytesPth = bytesPth;
        }

        /**
         * File.delete reports failure only through its return value, which is ignored, so a failed
         * delete leaves the file behind silently.
         */
        public void cleanUp() {
            new File(bytesPth).delete();
        }


        // writes the serialized model to a temporary file whose path is passed to the script
        public static PythonModelPredictArgs withBytes(double[][] dataset, String modelType, byte[] bytes) throws IOException {
            // The relative name resolves against the process's working directory. The random UUID
            // keeps concurrent calls from sharing a file.
            final File outputFile = new File("tmp-"+ UUID.randomUUID().toString());
            try (final FileOutputStream outputStream = new FileOutputStream(outputFile)){
                outputStream.write(bytes);
            }
            return new PythonModelPredictArgs(outputFile.toString(), dataset, modelType);
        }
    }

    private record PredictCategoricalResult(@JsonProperty("data") double[][] data) {

        @JsonProperty("data")
        public double[][] data() {
            return data;
        }
    }

    private record PredictResult(@JsonProperty("data") double[] data) {

        @JsonProperty("data")
        public double[] data() {
            return data;
        }
    }

    /**
     * Each call creates a new ProcessPythonEngine; pass an engine to the other overload to reuse
     * one.
     */
    public Prediction[] predict(Dataset data) {
        return predict(data, new ProcessPythonEngine());
    }

    public Prediction[] predict(Dataset data, PythonEngine eng) {
        Sample[] samples = this.transformer.transform(data);
        double[][] dataset = new double[samples.length][];
        for (int i = 0; i < samples.length; i++) {
            // Each transformed row is copied into a dense matrix so the whole batch goes to the
            // script in one call.
            dataset[i] = samples[i].getDataCopy();
        }
        return predict(dataset, eng);
    }

    public Prediction predict(Sample s) {
        // A prediction needs an engine, so the engine-free single-sample entry point always
        // throws.
        throw new IllegalStateException("PythonModel Cannot make predictions using this method");
    }

    public Prediction predict(Sample s, PythonEngine eng) {
        System.out.println("This method should not be used for Python Model, because it creates too much traffic in microservices!");
        double[][] data = new double[1][];
        data[0] = s.getDataCopy();
        // Wraps the sample as a one-row batch, which costs a full script call and temporary file
        // for every sample.
        return predict(data, eng)[0];
    }

    private Prediction[] predict(double[][] dataset, PythonEngine eng) {
        // Declared outside the try so that the finally block can delete the temporary file created
        // inside it.
        PythonModelPredictArgs args = null;
        try {

            args = PythonModelPredictArgs.withBytes(dataset, modelType.value(), pythonInstance);

            // The script receives the payload as a JSON string and replies with JSON; a null reply
            // is treated as failure.
            String json = eng.eval(this.pthToScript, Json.writeAsStringOrThrow(args), 1);

            if (null == json) {
                throw new IllegalStateException("Null predict response");
            }


            Prediction[] predictions;
            if (modelType.equals(ModelType.CLASSIFIER)) {
                PredictCategoricalResult resp = Json.readOrThrow(json, PredictCategoricalResult.class);
                predictions = new CategoricalPrediction[resp.data.length];
                for (int i = 0; i < predictions.length; i++) {
                    // Each returned row of class scores is passed through scaleProbabilities
                    // before it is wrapped.
                    predictions[i] = new CategoricalPrediction(DescriptiveStatisticsUtils.scaleProbabilities(resp.data[i], false));
                }

            } else if (modelType.equals(ModelType.REGRESSOR)) {
                PredictResult resp = Json.readOrThrow(json, PredictResult.class);
                predictions = new Prediction[resp.data.length];
                for (int i = 0; i < predictions.length; i++) {
                    predictions[i] = new Prediction(resp.data[i]);
                }

            } else if (modelType.equals(ModelType.SURVIVAL)) {
                PredictResult resp = Json.readOrThrow(json, PredictResult.class);
                predictions = new Prediction[resp.data.length];
                for (int i = 0; i < predictions.length; i++) {
                    predictions[i] = new SurvivalPrediction(resp.data[i]);
                }

            } else {
                throw new IllegalStateException("Python model not implemented for modelType = " + modelType.value());
            }
            return predictions;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Null predict response");
        } finally {
            if (args != null) args.cleanUp();
        }
    }



}
