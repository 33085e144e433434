/*
 * Packages what is needed to score a new dataset: a Preprocessor, the Signature of selected
 * variables and the trained Model. It also holds descriptive data: outcome metadata, an analysis
 * synopsis, a metric value and a version string. Scoring runs the dataset through the
 * preprocessor, keeps only the signature's variables by name, and passes the result to the model,
 * so the three must agree on variable names. All fields are final and are set once through the
 * Jackson constructor.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.preprocessing.Preprocessor;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.models.info.AnalysisSynopsis;
import gr.solnomex.lib.models.signature.Signature;

import java.io.Serializable;

/**
 * Class representing an exported TrainedModel.
 * An ExportModel bundles the trained model with the Preprocessor and Signature
 * needed to produce predictions for whole datasets.
 *
 */
public class ExportModel implements Serializable{

    private static final long serialVersionUID = 8149733487889909169L;

    /**
     * Version string recorded with the export and returned by getJadVersion; no scoring step in
     * this class reads it.
     */
    private final String jadVersion;
    private final Preprocessor preprocessor;
    private final Model model;
    private final Signature signature;
    private final VariableMetaData[] outcomeMetas;
    private final AnalysisSynopsis analysis;


    /**
     * Single metric value stored alongside the model; nothing in this class derives or checks it.
     */
    private final double metricInfo;


    /**
     * ExportModel's constructor.
     * Creates a new ExportModel based on the given parameters.
     * @param jadVersion version of the library
     * @param outcome_metas metadata information of the outcome
     * @param preprocessor a descriptor of the preprocessing applied
     * @param model the trained model
     * @param sig the signature of the corresponding Variables
     * @param metric_info information of the metric
     * @param analysis a brief synopsis of the decisions made
     */
    @JsonCreator
    public ExportModel(@JsonProperty("jadVersion") String jadVersion,
                       @JsonProperty("outcomeMetas") VariableMetaData[] outcome_metas,
                       @JsonProperty("preprocessor") Preprocessor preprocessor,
                       @JsonProperty("model") Model model,
                       @JsonProperty("signature") Signature sig,
                       @JsonProperty("metricInfo") double metric_info,
                       @JsonProperty("analysisSynopsis") AnalysisSynopsis analysis){

        this.jadVersion = jadVersion;
        this.outcomeMetas = outcome_metas;
        this.model = model;

        this.signature = sig;
        this.preprocessor =preprocessor;
        this.analysis = analysis;

        this.metricInfo = metric_info;
    }

    /**
     * Not supported: this model can only be applied to whole datasets.
     * @param sample the new sample
     * @return never returns normally
     */
    public Prediction predict(Sample sample){
        // Always throws UnsupportedOperationException; predict(Dataset) is the scoring entry point
        // and runs data through the preprocessor and signature.
        throw new UnsupportedOperationException("Can't apply this method to a single sample");
    }

    /**
     * Apply this model to a new dataset.
     * @param data the new dataset
     * @return the predictions according to the samples in the dataset and the model.
     */
    public Prediction[] predict(Dataset data){
        // The order of steps matters: preprocessing runs on the full dataset before the signature
        // filter selects variables by name, so names produced by the preprocessor must match those
        // in the signature.
        return model.predict(signature.filterByName(preprocessor.preprocess(data)));
    }

    /**
     * Apply this model to a new dataset, using the preprocessor's postprocessing instead of its preprocessing.
     * @param data the new dataset
     * @return the predictions according to the samples in the dataset and the model.
     */
    public Prediction[] predictTest(Dataset data){
        // Same pipeline as predict, except the data passes through the preprocessor's postprocess
        // step instead of preprocess before filtering and scoring.
        return model.predict(signature.filterByName(preprocessor.postprocess(data)));
    }


    /**
     * Accessor of the MetaData of this ExportedModel's outcome.
     * @return the MetaData of the Outcome.
     */
    public VariableMetaData[] getOutcomeMetas() {
        // Returns the stored array itself, so changes made by the caller are visible in this
        // model.
        return outcomeMetas;
    }

    /**
     * Access the analysis synopsis of this Exported Model
     * @return the AnalysisSynopsis for this Exported Model.
     */
    public AnalysisSynopsis getAnalysisSynopsis(){
        return this.analysis;
    }

    /**
     * Accessor of the version of this ExportedModel.
     * @return the version that derived this ExportedModel
     */
    public String getJadVersion() {
        return jadVersion;
    }

    /**
     * Accessor of the Model of this ExportedModel.
     * @return the Model of this ExportedModel
     */
    public Model getModel() {
        // The same instance that predict and predictTest delegate to.
        return model;
    }

    /**
     * Accessor of the Signature of this ExportedModel.
     * @return the Signature associated with this ExportedModel
     */
    public Signature getSig() {
        return signature;
    }

    /**
     * Accessor of the Preprocessor of this ExportedModel.
     * @return the Preprocessor of this ExportedModel
     */
    public Preprocessor getPreprocessor() {
        return preprocessor;
    }

    /**
     * Accessor of the MetricInfo of this ExportedModel.
     * @return the MetricInfo corresponding to this ExportedModel
     */
    public double getMetricInfo() {
        return metricInfo;
    }
 
}
