/*
 * Holds a dataset as two parts kept side by side: a DataAnnotations describing features and
 * samples, and a RowDataMap holding the values row by row. Static loaders build both parts from a
 * CSV source and a JSON source. Every merge, filter, split and subsample returns a new
 * AnnotatedDataArray. Feature filters apply the same feature list to the annotations and to the
 * data separately. Sample-level operations first produce the new RowDataMap, then convert it to a
 * ColumnDataMap and call generateAnnotations with this dataset's annotations, so types and origins
 * carry over while statistics are recomputed for the remaining samples.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotations;
import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotationsIO;
import gr.solnomex.jaddatamaker.dataarray.transform.FilterRuleTree;
import gr.solnomex.jaddatamaker.exceptions.InvalidInputException;
import gr.solnomex.jaddatamaker.util.BoundedRandomIntGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A dataset consisting of sample data and feature annotations.
 * Both feature data and annotations are part of the state of this class.
 *
 */
public final class AnnotatedDataArray
{

    /**
     * Sample and feature counts are read from here, not from data, so both fields must describe
     * the same dataset.
     */
    private final DataAnnotations annotations;

    /**
     * Row-oriented values; feature positions here are expected to follow the feature order in
     * annotations, because indexOfFeature passes an annotation index to the split methods as a
     * column position.
     */
    private final RowDataMap data;

    /**
     * Takes both objects as given; no consistency check between them is made here.
     */
    public AnnotatedDataArray(final DataAnnotations annotations, final RowDataMap data)
    {
        this.annotations = annotations;
        this.data = data;
    }

    /**
     * Reads a dataset from integrated files: one <code>.csv</code> file containing the sample data and its header,
     * and one <code>.json</code> file containing the dataset annotations.
     *
     */
    public static AnnotatedDataArray loadFromJsonCsv(String json_file, String csvfile) throws IOException
    {
        // The CSV is read before the JSON, so a bad CSV fails before the annotation file is
        // opened.
        RowDataMap data = RowDataMap.loadFromCSV(csvfile);
        DataAnnotations annotations = Json.readOrThrow(new File(json_file), DataAnnotations.class);
        return new AnnotatedDataArray(annotations, data);
    }

    /**
     * Reads a dataset from two data sources: one containing the CSV sample data and its header,
     * and one containing the JSON dataset annotations.
     *
     */
    public static AnnotatedDataArray loadFromDataSource(DataSource dataSource, DataSource annotationSource) throws IOException
    {
        // Same order as loadFromJsonCsv: sample data first, then annotations.
        RowDataMap data = RowDataMap.loadFromCSV(dataSource);
        DataAnnotations annotations = Json.readOrThrow(annotationSource.newInputStream(), DataAnnotations.class);
        return new AnnotatedDataArray(annotations, data);
    }

    /**
     * Merges two datasets into one. The feature sample ids of the other dataset must correspond with the sample ids of
     * this dataset. The annotations of both datasets should be compatible.
     *
     */
    public AnnotatedDataArray mergeFeatures(final AnnotatedDataArray other) throws InvalidInputException
    {
        // Annotations are merged first, so if they are incompatible the data merge is never
        // attempted.
        DataAnnotations mergedAnnotations = annotations.mergeFeatures(other.annotations);
        RowDataMap mergedData = data.mergeFeatures(other.data);
        return new AnnotatedDataArray(mergedAnnotations, mergedData);
    }

    /**
     * Merges two datasets into one. The other dataset must have the same feature columns and compatible annotations as
     * this dataset.
     *
     */
    public AnnotatedDataArray mergeSamples(final AnnotatedDataArray other) throws InvalidInputException
    {
        try
        {
            // Data is merged first because the annotation merge needs the merged values per
            // feature, taken here in column form.
            final RowDataMap mergedData = data.mergeSamples(other.data);
            final HashMap<String, String[]> allSamplesByFeature = mergedData.toColumnDataMap().data();
            final DataAnnotations mergedAnnotations = annotations.mergeSamples(other.annotations, allSamplesByFeature);
            return new AnnotatedDataArray(mergedAnnotations, mergedData);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from either merge or the column conversion is reported
            // as InvalidInputException carrying only its message; the original exception is not
            // attached as cause.
            throw new InvalidInputException(e.getMessage());
        }
    }

    /**
     * Returns a dataset with features exactly those of this dataset, removing those who appear in the input.
     *
     */
    public AnnotatedDataArray filterFeatures(final String[] features)
    {
        // Unlike the sample filters, generateAnnotations is not called, since the set of samples
        // does not change.
        final DataAnnotations filteredAnnotations = annotations.removeFeatures(features);
        // removeFeatures is used for its side effect, so it is applied to a new RowDataMap built
        // from data rather than to data itself.
        final RowDataMap filteredData = new RowDataMap(data);
        filteredData.removeFeatures(features);
        return new AnnotatedDataArray(filteredAnnotations, filteredData);
    }

    /**
     * Returns a dataset with features exactly those of this dataset, restricted to those which appear in the input.
     *
     */
    public AnnotatedDataArray retainFeatures(final String[] features)
    {
        final DataAnnotations filteredAnnotations = annotations.retainFeatures(features);
        final RowDataMap filteredData = new RowDataMap(data);
        filteredData.retainFeatures(features);
        return new AnnotatedDataArray(filteredAnnotations, filteredData);
    }

    /**
     * Returns a datset with samples exactly those of this dataset, removing those who appear in the input.
     *
     */
    public AnnotatedDataArray filterSamplesById(final String[] samples)
    {
        // Samples are removed first and annotations are then regenerated from what remains, so
        // per-feature statistics describe only the kept samples.
        final RowDataMap filteredData = new RowDataMap(data);
        filteredData.removeSamples(samples);
        final DataAnnotations filteredAnnotations = filteredData.toColumnDataMap().generateAnnotations(annotations);
        return new AnnotatedDataArray(filteredAnnotations, filteredData);
    }

    /**
     * Returns a datset with samples exactly those of this dataset, retaining only the samples who appear in the input.
     *
     */
    public AnnotatedDataArray filterIncludeSamples(final String[] samples)
    {
        // Unlike removeSamples, filterIncludeSamples returns the resulting map, and that return
        // value is what gets used.
        final RowDataMap filteredData = new RowDataMap(data).filterIncludeSamples(samples);
        final DataAnnotations filteredAnnotations = filteredData.toColumnDataMap().generateAnnotations(annotations);
        return new AnnotatedDataArray(filteredAnnotations, filteredData);
    }

    /**
     * Returns a dataset with samples exactly those of this dataset, retaining only those which satisfy the given rule.
     * Throws if no sample matches.
     *
     */
    public AnnotatedDataArray filterSamplesByValue(final FilterRuleTree rule)
    {
        final RowDataMap filteredData = new RowDataMap(data);
        filteredData.retainSamples(rule);
        // Checked before annotations are generated, so an empty result never reaches
        // generateAnnotations; a rule no sample satisfies throws IllegalStateException here.
        if (filteredData.getSampleHeaders().size() == 0)
        {
            throw new IllegalStateException("No samples matched the given rule");
        }
        final DataAnnotations filteredAnnotations = filteredData.toColumnDataMap().generateAnnotations(annotations);
        return new AnnotatedDataArray(filteredAnnotations, filteredData);
    }

    /**
     * Randomly splits this dataset into two datasets according to the given percentage of samples.
     *
     */
    public ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> randomSplitSamples(final double percentage, final BoundedRandomIntGenerator rng)
    {
        // Each half gets annotations regenerated from its own samples through
        // datasetPairFromDataPair.
        final ImmutablePair<RowDataMap, RowDataMap> pair = data.randomSplitSamples(percentage, rng);
        return datasetPairFromDataPair(pair);
    }

    /**
     * Chooses a subset of this dataset using random subsampling.
     */
    public AnnotatedDataArray randomSubSample(final double percentage, final BoundedRandomIntGenerator rng)
    {
        return datasetFromData(data.randomSubsample(percentage, rng));
    }

    /**
     * Randomly splits this dataset into two datasets according to the given percentage of samples,
     * stratified by the given feature.
     *
     */
    public ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> stratifiedRandomSplitSamples(final String stratifyingFeature,
            final double percentage, final BoundedRandomIntGenerator rng)
    {
        // A name absent from the annotations throws IllegalArgumentException before any splitting
        // happens.
        final int stratifier = indexOfFeature(stratifyingFeature);
        final ImmutablePair<RowDataMap, RowDataMap> pair = data.stratifiedSplitSamples(stratifier, percentage, rng);
        return datasetPairFromDataPair(pair);
    }

    /**
     * Randomly splits this dataset into two datasets according to the given percentage of samples,
     * grouped by the given feature.
     *
     */
    public ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> groupedRandomSplitSamples(final String groupingFeature,
            final double percentage, final BoundedRandomIntGenerator rng)
    {
        final int grouper = indexOfFeature(groupingFeature);
        final ImmutablePair<RowDataMap, RowDataMap> pair = data.groupedSplitSamples(grouper, percentage, rng);
        return datasetPairFromDataPair(pair);
    }

    /**
     * Chooses a subset of this dataset using random subsampling, stratified by the given feature.
     */
    public AnnotatedDataArray stratifiedSubsample(final String stratifyingFeature, final double percentage,
            final BoundedRandomIntGenerator rng)
    {
        final int stratifier = indexOfFeature(stratifyingFeature);
        final RowDataMap subsample = data.stratifiedSubSample(stratifier, percentage, rng);
        return datasetFromData(subsample);
    }

    /**
     * Maps a feature name to its position in the annotations and turns a negative result into an
     * exception, e.g. a missing "age" throws with message "Unknown feature: age".
     */
    private int indexOfFeature(final String feature)
    {
        int result = annotations.indexOf(feature);
        if (result < 0)
        {
            throw new IllegalArgumentException("Unknown feature: " + feature);
        }
        return result;
    }

    private ImmutablePair<AnnotatedDataArray, AnnotatedDataArray> datasetPairFromDataPair(
            final ImmutablePair<RowDataMap, RowDataMap> dataPair)
    {
        // Left and right keep their roles: the left dataset is built from dataPair.left.
        return new ImmutablePair<>(datasetFromData(dataPair.left), datasetFromData(dataPair.right));
    }

    private AnnotatedDataArray datasetFromData(final RowDataMap data)
    {
        // Uses this dataset's annotations as the template, so a subset keeps each known feature's
        // category, type and origin while its statistics are recomputed from the subset's own
        // values.
        return new AnnotatedDataArray(data.toColumnDataMap().generateAnnotations(annotations), data);
    }

    /**
     * Writes dataset out-to-disk
     */
    public void persist(String csv_file, String json_file) throws IOException
    {
        // The CSV is written before the JSON; if the JSON write fails, the CSV file is already on
        // disk.
        data.write2CSV(csv_file);
        DataAnnotationsIO.writeToFileOrThrow(annotations, json_file);
    }

    /**
     * This getter and getData return the held instances, not copies, so changes made through them
     * affect this dataset.
     */
    public DataAnnotations getAnnot()
    {
        return annotations;
    }

    public RowDataMap getData()
    {
        return data;
    }

    /**
     * Both counts come from annotations, not from data.
     */
    public int getNsamples()
    {
        return annotations.nsamples();
    }

    public int getNfeatures()
    {
        return annotations.nfeatures();
    }

}
