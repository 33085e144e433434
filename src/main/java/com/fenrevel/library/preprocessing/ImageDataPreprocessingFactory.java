/*
 * Describes image feature extraction using a named pre-trained model and one of its layers. create
 * only checks that the dataset is an ImageDataset and returns an image preprocessor holding the
 * two names. Equality and hash use both names, while info reports only the type.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.ImageDataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.Objects;

public class ImageDataPreprocessingFactory extends PreprocessorFactory {

    @JsonProperty("model")
    private final String model;
    @JsonProperty("layer")
    private final String layer;

    private static final int VERSION = 1;

    @JsonCreator
    public ImageDataPreprocessingFactory(@JsonProperty("model") String model, @JsonProperty("layer") String layer){
        this.model = model;
        this.layer = layer;
    }

    @JsonIgnore
    public String getModel() {
        return model;
    }

    @JsonIgnore
    public String getLayer() {
        return layer;
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // Any dataset that is not an ImageDataset causes an UnsupportedOperationException.
        if(data instanceof ImageDataset imageDataset){
            return new ImageDataPreprocessor(model, layer);
        }
        throw new UnsupportedOperationException("Image preprocessing can be only applied to Images");
    }

    @Override
    public PreprocessorParamsInfo info() {
        // Model and layer are left out, so factories using different networks report identical
        // info.
        return new PreprocessorParamsInfo(PrepId.IMAGE_PREPROCESSING, ConfParams.builder().add("type", "Image Preprocessing").build());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageDataPreprocessingFactory that = (ImageDataPreprocessingFactory) o;

        return model.equals(that.model) && layer.equals(that.layer);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, layer);
    }

    @Override
    public String toString() {
        // For example, model "m" and layer "fc" give "Image Preprocessing using the fc layer of
        // the m pre-trained network".
        return "Image Preprocessing using the " + layer + " layer of the " + model + " pre-trained network";
    }

    @Override
    public int version(){
        return VERSION;
    }
}
