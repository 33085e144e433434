/*
 * Turns an ImageDataset into a numeric dataset by running a Python script. It sends the sample
 * names, the image path map and the chosen model and layer as one JSON string through
 * ProcessPythonEngine, then reads back a matrix of values. It builds a column dataset from that
 * matrix and merges it with the dataset held inside the ImageDataset. The model and layer are
 * fixed at construction, directly, from JSON, or through the fromValue presets. preprocess and
 * construct run the same pipeline, while postprocess returns its input unchanged.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.external.ProcessPythonEngine;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.ImageDataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetOps;
import gr.solnomex.lib.datavec.dataset.util.ImageDatasetBuilder;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

public class ImageDataPreprocessor extends Preprocessor {

    /**
     * Network name sent to the Python script; fromValue sets it to InceptionV3, VGG19 or
     * DenseNet169, while the constructors accept any string.
     */
    @JsonProperty("model")
    private final String model;
    /**
     * Layer name sent alongside the model; each preset pairs a network with one layer, for example
     * VGG19 with block5_pool.
     */
    @JsonProperty("layer")
    private final String layer;


    @JsonCreator
    public ImageDataPreprocessor(@JsonProperty("model") String model, @JsonProperty("layer") String layer) {
        this.model = model;
        this.layer = layer;
    }

    /**
     * JSON request body: Jackson writes these property names as the keys the script receives, so
     * renaming them changes what the script is sent.
     */
    private record ImageLoadArgs(@JsonProperty("sampleNames") String[] sampleNames, @JsonProperty("imageMap") Map<String, String> imageMap,
                                 @JsonProperty("model") String model, @JsonProperty("layer") String layer) {
    }

    /**
     * Expected JSON reply, a single data matrix read from the script's output by Json.readOrThrow.
     */
    private record ImageLoadResult(@JsonProperty("data") double[][] data) {

    }

    @Override
    public Dataset preprocess(Dataset data) {
        // The overload below lets a caller run another script with the same request and reply
        // format.
        return preprocess(data, Path.of("/python/image_load.py"));
    }

    public Dataset preprocess(Dataset data, Path scriptPath) {
        // Only ImageDataset input is handled; anything else falls through to the
        // IllegalArgumentException at the end.
        if (data instanceof ImageDataset) {
            ImageDataset imageDataset = (ImageDataset) data;
            String[] sampleNames = imageDataset.sampleNamesArray();
            ProcessPythonEngine python = new ProcessPythonEngine();
            try {

                // Serialises sample names, image path map, model and layer into one JSON string
                // and passes it with the script path to the engine; the returned string is the
                // script's JSON output.
                String json = python.eval(scriptPath.toFile().toString(),
                        Json.writeAsStringOrThrow(new ImageLoadArgs(sampleNames, imageDataset.imagePathMap(), model, layer)), 1);

                // A null reply is turned into an error here rather than being handed to the JSON
                // parser.
                if (json == null) {
                    throw new IllegalStateException("Null image response");
                }
                ImageLoadResult res = Json.readOrThrow(json, ImageLoadResult.class);

                // Labels the returned matrix with the sample names and the dataset's image name,
                // then combines it with the ImageDataset's inner dataset through
                // DatasetOps.mergeVertical.
                SimpleColumnDataset imageDataTransformed = ImageDatasetBuilder.build(sampleNames, res.data, imageDataset.imageName());
                return DatasetOps.mergeVertical(imageDataset.dataset(), imageDataTransformed);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("Image preprocessing failed", e);
            }
        }
        throw new IllegalArgumentException("Dataset does not contain images");
    }

    private void cleanUpFile(String file) {
        new File(file).delete();
    }


    @Override
    public Dataset postprocess(Dataset data) {
        return data;
    }

    @Override
    public Dataset construct(Dataset data) {
        // construct performs the full feature extraction, exactly as preprocess does.
        return preprocess(data);
    }

    /**
     * Names are matched exactly and case-sensitively against the three presets; any other value
     * throws IllegalArgumentException.
     */
    public static ImageDataPreprocessor fromValue(String value) {
        return switch (value) {
            case "InceptionV3" -> new ImageDataPreprocessor("InceptionV3", "mixed10");
            case "VGG19" -> new ImageDataPreprocessor("VGG19", "block5_pool");
            case "DenseNet169" -> new ImageDataPreprocessor("DenseNet169", "relu");
            default -> throw new IllegalArgumentException("Unknown network " + value);
        };
    }

    public static ImageDataPreprocessor inceptionV3() {
        return fromValue("InceptionV3");
    }

    public static ImageDataPreprocessor vgg19() {
        return fromValue("VGG19");
    }

    public static ImageDataPreprocessor densenet169() {
        return fromValue("DenseNet169");
    }

}
