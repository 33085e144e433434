/*
 * Builds a row-oriented training dataset one sample at a time. newInstance skips the target
 * columns, splits the remaining annotated features into training variables and meta-variables, and
 * prepares a value map for each training variable. Each addSample maps the training columns of a
 * string row to a double row stored at sampleNo, wraps that row in a named Sample, and appends the
 * raw meta-variable strings to per-name lists. build checks the call count against the annotated
 * sample count, then creates one Variable per training column over the shared row matrix. It also
 * turns each meta-variable's collected strings into categorical codes.
 */
package gr.solnomex.lib.datavec.loader;

import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.IntPair;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.variable.util.VariableUtils;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Builder for a sample based train dataset, that
 * adds one sample at a time.
 *
 * <p>It uses internally a {@code double} array
 * to back the created dataset, thus using 8 bytes per sample per variable.
 * This representation can be extended to support more memory efficient
 * types, but their implementation and their associated operations will be
 * more complicated.
 *
 * <p>This builder handles dataset meta-variables by grouping their
 * values arbitrarily and using them as categories.
 *
 */
public class TrainSampleDatasetBuilder implements TrainDatasetBuilder {

    /**
     * Positions of the non-target, non-meta features in the full feature list, and therefore in
     * each sample's string array, kept in feature order.
     */
    private final int[] trainVarsIndices;
    /**
     * Parallel to trainVarsIndices: entry i converts the string found at column
     * trainVarsIndices[i].
     */
    private final ValueMap[] trainVarsValueMaps;
    private final int[] trainMetaVarsIndices;
    /**
     * One Sample per annotated sample, placed at its sampleNo; slots not yet added stay null.
     */
    private final Sample[] samplePlaceHolder;
    private final DatasetAnnotations annotations;
    /**
     * One row per sample, assigned in addSample with length trainVarsIndices.length; rows not yet
     * added stay null.
     */
    private final double[][] dataPlaceHolder;
    /**
     * Raw strings for each meta-variable name, in the order addSample was called; newInstance
     * creates a key for every meta-variable, so the get calls in addSample and build find a list.
     */
    private final HashMap<String, List<String>> metaVariableData;
    /**
     * Holds the type of every feature, including targets and meta-variables, and build takes the
     * factory for each variable from here.
     */
    private final HashMap<String, VariableType> variableTypes;
    private int sampleCnt;

    private TrainSampleDatasetBuilder(
            int[] indices,
            int[] trainMetaVarsIndices,
            DatasetAnnotations annotations,
            double[][] dataPlaceHolder,
            HashMap<String, List<String>> metaVariableData,
            HashMap<String, VariableType> variableTypes,
            Sample[] samplePlaceHolder,
            ValueMap[] valueMaps) {
        this.trainVarsIndices = Objects.requireNonNull(indices);
        this.trainMetaVarsIndices = Objects.requireNonNull(trainMetaVarsIndices);
        this.annotations = Objects.requireNonNull(annotations);
        this.dataPlaceHolder = Objects.requireNonNull(dataPlaceHolder);
        this.metaVariableData = Objects.requireNonNull(metaVariableData);
        this.variableTypes = Objects.requireNonNull(variableTypes);
        this.samplePlaceHolder = Objects.requireNonNull(samplePlaceHolder);
        this.trainVarsValueMaps = Objects.requireNonNull(valueMaps);
        this.sampleCnt = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSample(int sampleNo, String[] sampleData) {
        // The projected row becomes both the dataset row and the sample's vector data.
        var projectedData = projectToDouble(sampleData, trainVarsIndices);
        dataPlaceHolder[sampleNo] = projectedData;
        // The sample name is looked up by sampleNo, so the index passed in also decides the name
        // the sample gets.
        var meta = new SampleMetaData(annotations.sampleName(sampleNo));
        samplePlaceHolder[sampleNo] = new Sample(
                new SimpleVectorData(projectedData),
                meta
        );

        // The lists record call order while the rows are stored by sampleNo, so meta-values line
        // up with rows only when samples are added in index order.
        for (int i = 0; i < trainMetaVarsIndices.length; i++) {
            metaVariableData.get(annotations.featureName(trainMetaVarsIndices[i])).add(sampleData[trainMetaVarsIndices[i]]);
        }

        sampleCnt++;
    }

    private double[] projectToDouble(String[] array, int[] indices) {
        var mappedData = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Mapper i goes with column indices[i]. With trainVarsIndices [0, 3] and the row
            // ["1.5", "0", "x", "2"], mapper 0 reads "1.5" and mapper 1 reads "2".
            mappedData[i] = trainVarsValueMaps[i].mapValue(array[indices[i]]);
        }
        return mappedData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleDataset build() {
        // Counts calls, not distinct indices; fewer calls than annotated samples fail here instead
        // of leaving null rows in the dataset.
        if (sampleCnt != annotations.nsamples()) {
            throw new IllegalStateException("Added samples are not equal to the number of dataset samples");
        }

        var variables = new Variable[trainVarsIndices.length];
        var metaVariables = new Variable[trainMetaVarsIndices.length];

        for (int i = 0; i < trainVarsIndices.length; i++) {
            var varName = annotations.featureName(trainVarsIndices[i]);
            var meta = new VariableMetaData(varName, trainVarsValueMaps[i]);
            // Each training variable is a view of column i across the per-sample rows, built by
            // the factory of its annotated type.
            variables[i] = variableTypes
                    .get(varName)
                    .create(new DatasetVariableVectorData(dataPlaceHolder, i), meta);
        }

        for (int i = 0; i < trainMetaVarsIndices.length; i++) {
            var varName = annotations.featureName(trainMetaVarsIndices[i]);
            // The categories come from the strings collected for this meta-variable, not from the
            // annotation statistics.
            var valueMap = new CategoricalValueMap(metaVariableData.get(varName).toArray(new String[0]));
            var meta = new VariableMetaData(varName, valueMap);
            // Each collected string is replaced by its code in that value map, keeping the order
            // in which the samples were added.
            var vals = metaVariableData.get(varName).stream().mapToDouble(valueMap::mapValue).toArray();
            metaVariables[i] = variableTypes
                    .get(varName)
                    .create(new SimpleVectorData(vals), meta);
        }

        return new SimpleDataset(dataPlaceHolder, variables, samplePlaceHolder, metaVariables);
    }

    /**
     * Counting first sizes the index arrays exactly. The fill loop in newInstance classifies
     * features the same way, so it writes each slot once.
     */
    private static IntPair nofTrainVarsAndMetaVars(DatasetAnnotations annotations, TargetInfo target) {
        var targetVars = new HashSet<String>();
        for (var varName : target.names()) {
            targetVars.add(varName);
        }

        int varCnt = 0;
        int metaVarCnt = 0;

        for (var varName : annotations.featureNames()) {
            if (targetVars.contains(varName)) {
                continue;
            }

            if (annotations.isMetaFeature(varName)) {
                metaVarCnt++;
                continue;
            }

            varCnt++;
        }

        return new IntPair(varCnt, metaVarCnt);
    }

    /**
     * Return a new train sample dataset builder.
     *
     * @param annotations dataset annotations
     * @param target      target information
     * @return train sample dataset builder
     * @see TrainSampleDatasetBuilder
     */
    public static TrainSampleDatasetBuilder newInstance(DatasetAnnotations annotations, TargetInfo target) {
        var sampleNames = annotations.sampleNames();
        var varNames = annotations.featureNames();

        // Only the outer array is allocated here; each sample's row is created in addSample.
        var dataPlaceHolder = new double[sampleNames.size()][];
        var variableTypesMap = new HashMap<String, VariableType>();
        var metaVariableData = new HashMap<String, List<String>>();

        var targetVars = new HashSet<String>();
        for (var varName : target.names()) {
            targetVars.add(varName);
        }

        // v1 is the number of training variables and v2 the number of meta-variables, both
        // excluding target names.
        var tup = nofTrainVarsAndMetaVars(annotations, target);
        var trainVarsIndices = new int[tup.v1()];
        var trainMetaVarsIndices = new int[tup.v2()];

        int varCnt = 0;
        int metaVarCnt = 0;

        // With features [a, y, m, b], target y and meta-feature m, trainVarsIndices becomes [0, 3]
        // and trainMetaVarsIndices becomes [2].
        for (int i = 0; i < varNames.size(); i++) {
            var varName = varNames.get(i);
            variableTypesMap.put(varName, annotations.variableTypeOf(varName));
            if (!targetVars.contains(varName)) {
                if (!annotations.isMetaFeature(varName)) {
                    trainVarsIndices[varCnt++] = i;
                } else {
                    trainMetaVarsIndices[metaVarCnt++] = i;
                    metaVariableData.put(varName, new LinkedList<>());
                }
            }
        }

        // Value maps come from the annotated type and statistics of each training variable, in the
        // same order as trainVarsIndices.
        var trainValueMaps = new ValueMap[trainVarsIndices.length];
        for (int i = 0; i < trainVarsIndices.length; i++) {
            var name = varNames.get(trainVarsIndices[i]);
            trainValueMaps[i] = VariableUtils.valueMapFrom(variableTypesMap.get(name), annotations.statisticsOf(name));
        }

        return new TrainSampleDatasetBuilder(trainVarsIndices, trainMetaVarsIndices, annotations, dataPlaceHolder,
                metaVariableData, variableTypesMap, new Sample[sampleNames.size()], trainValueMaps);
    }
}
