/*
 * Serves as the shared base for every model type. It holds the variable transformer that turns a
 * Dataset into Samples and a single-sample predict that each subclass must implement.
 * predict(Dataset) transforms once and then calls the single-sample predict row by row. The
 * PythonEngine overloads fall back to the engine-free versions unless a subclass overrides them.
 * Models persist in two ways: the Jackson annotations name the concrete subtype in a "type"
 * property, and the static file helpers use Java object serialization.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fenrevel.library.external.PythonEngine;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.gradientBoosting.OneVsAllGenericDecisionTreeModel;
import gr.solnomex.lib.models.gradientBoosting.ZeroModel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Jackson writes and reads the concrete class through the "type" property. A new subclass must be
 * listed here, or deserialising it fails.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(LinearRegressionModel.class),
        @JsonSubTypes.Type(LogisticRegressionModel.class),
        @JsonSubTypes.Type(OneVsAllLogisticRegressionModel.class),
        @JsonSubTypes.Type(CoxRegressionModel.class),
        @JsonSubTypes.Type(SupportVectorModel.class),
        @JsonSubTypes.Type(BaggedModel.class),
        @JsonSubTypes.Type(NaiveBayesModel.class),
        @JsonSubTypes.Type(TrivialModel.class),
        @JsonSubTypes.Type(DecisionTreeModel.BranchNode.class),
        @JsonSubTypes.Type(DecisionTreeModel.LeafNode.class),
        @JsonSubTypes.Type(OneVsAllGenericDecisionTreeModel.class),
        @JsonSubTypes.Type(ZeroModel.class),
        @JsonSubTypes.Type(CustomModel.class),
        @JsonSubTypes.Type(PythonModel.class)
})
public abstract class Model implements Serializable {
    private static final long serialVersionUID = -2167201274704337511L;

    // Shared by all subclasses, which use it to map a Dataset into the feature layout they were
    // fitted on.
    @JsonProperty("transformer")
    protected final VariableTransformer transformer;

    protected Model(VariableTransformer transformer) {
        this.transformer = transformer;
    }

    @JsonIgnore
    public boolean isInterpretable() {
        // Interpretability is decided by implementing InterpretableModel, not by any flag.
        return this instanceof InterpretableModel;
    }

    protected abstract Prediction predict(Sample s);

    // Default for models that do not need an external engine; the engine argument is ignored.
    protected Prediction predict(Sample s, PythonEngine eng) {
        return predict(s);
    }

    // Throws unless a subclass overrides it; the base class has no path for data that is already
    // preprocessed.
    public Prediction[] predictPreprocessed(Dataset dset, PythonEngine engine) {
        throw new UnsupportedOperationException("");
    }
    public Prediction[] predictPreprocessedFiltered(Dataset dset, PythonEngine engine) {
        throw new UnsupportedOperationException("");
    }

    public Prediction[] predict(Dataset dset) {
        // The transformer runs once for the whole dataset, and then each sample is predicted in
        // order, so pred[i] matches row i.
        Sample[] samples = transformer.transform(dset);
        Prediction[] pred = new Prediction[samples.length];
        for (int i = 0; i < samples.length; i++) {
            pred[i] = predict(samples[i]);
        }
        return pred;
    }

    public Prediction[] predict(Dataset dset, PythonEngine engine) {
        return predict(dset);
    }

    // Empty hook; subclasses may override it to record trainer details, and the base class does
    // nothing.
    public void addModelInfo(ModelTrainerInfo mti) {

    }

    public static void writeToFile(String file, Model model) throws IOException {
        // Try-with-resources closes the stream even if writeObject fails. Every object the model
        // reaches must be Serializable.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(model);
        }
    }

    public static Model readFromFile(String file) throws IOException, ClassNotFoundException {
        Model result;
        try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // Throws ClassCastException if the file holds an object that is not a Model.
            result = (Model) ois.readObject();
        }
        return result;
    }

    public static Model readFromFile(InputStream input) throws IOException, ClassNotFoundException {
        Model result;
        // Closing the ObjectInputStream also closes the caller's stream, so the caller cannot
        // reuse it afterwards.
        try(ObjectInputStream ois = new ObjectInputStream(input)) {
            result = (Model) ois.readObject();
        }
        return result;
    }

}
