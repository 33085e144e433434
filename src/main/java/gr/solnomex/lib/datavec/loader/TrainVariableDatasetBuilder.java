/*
 * Builds a column-oriented training dataset one sample at a time. newInstance skips the target
 * columns, classifies the remaining annotated features, allocates one double array per training
 * variable sized to the sample count, and prepares a value map for each. Each addSample maps a
 * string row's training columns and writes each value into position sampleNo of its column, while
 * meta-variable strings are appended to per-name lists. build checks the call count against the
 * annotated sample count and wraps each column through VectorData.from for its variable type. It
 * encodes meta-variables as categories taken from their collected strings.
 */
package gr.solnomex.lib.datavec.loader;

import gr.solnomex.lib.datavec.annotations.DatasetAnnotations;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.util.IntPair;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.variable.util.VariableUtils;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;
import gr.solnomex.lib.datavec.vector.VectorData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Builder for a variable based train dataset, that
 * adds one sample at a time. Allocation of memory occurs
 * only once at construction.
 *
 * <p>It uses internally a {@code double} array to back the created dataset,
 * thus using 8 bytes per variable per sample.
 * This representation can be extended to support more memory efficient
 * types, but their implementation and their associated operations will be
 * more complicated.
 *
 * <p>This builder handles dataset meta-variables by grouping their
 * values arbitrarily and using them as categories.
 *
 */
public class TrainVariableDatasetBuilder implements TrainDatasetBuilder {

    /**
     * Positions, in each sample's string array, of the features that become training columns, in
     * feature order.
     */
    private final int[] trainVarsIndices;
    /**
     * Parallel to trainVarsIndices: entry i converts the string at column trainVarsIndices[i] and
     * becomes the value map of column i.
     */
    private final ValueMap[] trainVarsValueMaps;
    private final int[] trainMetaVarsIndices;
    private final DatasetAnnotations annotations;
    /**
     * Column-major: dataPlaceHolder[i][s] holds training variable i for sample s, and every column
     * is allocated in full in newInstance.
     */
    private final double[][] dataPlaceHolder;
    /**
     * Raw strings for each meta-variable name, in the order addSample was called, with keys
     * created in newInstance.
     */
    private final HashMap<String, List<String>> metaVariableData;
    private final HashMap<String, VariableType> variableTypes;
    private int sampleCnt;

    private TrainVariableDatasetBuilder(
            int[] indices,
            int[] trainMetaVarsIndices,
            DatasetAnnotations annotations,
            double[][] dataPlaceHolder,
            HashMap<String, List<String>> metaVariableData,
            HashMap<String, VariableType> variableTypes,
            ValueMap[] valueMaps) {
        this.trainVarsIndices = Objects.requireNonNull(indices);
        this.trainMetaVarsIndices = Objects.requireNonNull(trainMetaVarsIndices);
        this.annotations = Objects.requireNonNull(annotations);
        this.dataPlaceHolder = Objects.requireNonNull(dataPlaceHolder);
        this.metaVariableData = Objects.requireNonNull(metaVariableData);
        this.variableTypes = Objects.requireNonNull(variableTypes);
        this.trainVarsValueMaps = Objects.requireNonNull(valueMaps);
        this.sampleCnt = 0;
    }

    @Override
    public void addSample(int sampleNo, String[] sampleData) {
        var projectedData = projectToDouble(sampleData, trainVarsIndices);

        // Each mapped value goes to the same sample position in its own column, so one call
        // touches every training column once.
        for (int i = 0; i < projectedData.length; i++) {
            // A sampleNo outside the allocated column length throws ArrayIndexOutOfBoundsException
            // before the counter is incremented.
            dataPlaceHolder[i][sampleNo] = projectedData[i];
        }

        // The lists keep call order rather than sampleNo order, so meta-values match column
        // positions only when samples arrive in index order.
        for (int i = 0; i < trainMetaVarsIndices.length; i++) {
            metaVariableData.get(annotations.featureName(trainMetaVarsIndices[i])).add(sampleData[trainMetaVarsIndices[i]]);
        }

        sampleCnt++;
    }

    private double[] projectToDouble(String[] array, int[] indices) {
        var mappedData = new double[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Mapper i goes with column indices[i], so the order of the value maps has to follow
            // trainVarsIndices.
            mappedData[i] = trainVarsValueMaps[i].mapValue(array[indices[i]]);
        }
        return mappedData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleColumnDataset build() {
        // The count check comes first, so no variable is built over columns with unset positions
        // still at 0.0.
        if (sampleCnt != annotations.nsamples()) {
            throw new IllegalStateException("Added samples are not equal to the number of dataset samples");
        }

        var variables = new Variable[trainVarsIndices.length];
        var metaVariables = new Variable[trainMetaVarsIndices.length];

        for (int i = 0; i < trainVarsIndices.length; i++) {
            var varName = annotations.featureName(trainVarsIndices[i]);
            var meta = new VariableMetaData(varName, trainVarsValueMaps[i]);
            var vType = variableTypes.get(varName);
            // The column array is passed to VectorData.from together with the annotated type of
            // the variable.
            variables[i] = vType.create(VectorData.from(vType, dataPlaceHolder[i], true), meta);
        }

        for (int i = 0; i < trainMetaVarsIndices.length; i++) {
            var varName = annotations.featureName(trainMetaVarsIndices[i]);
            // The categories come from the strings collected for this meta-variable, and each
            // string is then replaced by its code in call order.
            var valueMap = new CategoricalValueMap(metaVariableData.get(varName).toArray(new String[0]));
            var meta = new VariableMetaData(varName, valueMap);
            var vals = metaVariableData.get(varName).stream().mapToDouble(valueMap::mapValue).toArray();
            metaVariables[i] = variableTypes
                    .get(varName)
                    .create(new SimpleVectorData(vals), meta);
        }

        // Sample names come from the annotations, not from the addSample calls.
        return new SimpleColumnDataset(variables, annotations.sampleNamesArray(), metaVariables);
    }

    /**
     * The counts size the index arrays; the split in newInstance has to put the same number of
     * features in each group, or the fill loop there runs past an array.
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
     * Return a new train variable dataset builder.
     *
     * @param annotations dataset annotations
     * @param target      target information
     * @return train variable dataset builder
     * @see TrainVariableDatasetBuilder
     */
    public static TrainVariableDatasetBuilder newInstance(DatasetAnnotations annotations, TargetInfo target) {
        var sampleNames = annotations.sampleNames();
        var varNames = annotations.featureNames();

        var variableTypesMap = new HashMap<String, VariableType>();
        var metaVariableData = new HashMap<String, List<String>>();

        var targetVars = new HashSet<String>();
        for (var varName : target.names()) {
            targetVars.add(varName);
        }

        var tup = nofTrainVarsAndMetaVars(annotations, target);
        var trainVarsIndices = new int[tup.v1()];
        var trainMetaVarsIndices = new int[tup.v2()];
        // Memory is taken here for the whole dataset: 3 training variables and 1000 samples give
        // three double[1000] columns of 8000 bytes each.
        var dataPlaceHolder = new double[trainVarsIndices.length][];

        for (int i = 0; i < dataPlaceHolder.length; i++) {
            dataPlaceHolder[i] = new double[sampleNames.size()];
        }

        int varCnt = 0;
        int metaVarCnt = 0;

        for (int i = 0; i < varNames.size(); i++) {
            var varName = varNames.get(i);
            variableTypesMap.put(varName, annotations.variableTypeOf(varName));

            if (!targetVars.contains(varName)) {
                // A non-target feature that is not regular goes to the meta-variable list, and an
                // empty list is registered for its raw strings.
                if (annotations.isRegularFeature(varName)) {
                    trainVarsIndices[varCnt++] = i;
                } else {
                    trainMetaVarsIndices[metaVarCnt++] = i;
                    metaVariableData.put(varName, new LinkedList<>());
                }
            }
        }

        // Value maps are built from the annotated type and statistics, in the same order as
        // trainVarsIndices.
        var trainValueMaps = new ValueMap[trainVarsIndices.length];
        for (int i = 0; i < trainVarsIndices.length; i++) {
            var name = varNames.get(trainVarsIndices[i]);
            trainValueMaps[i] = VariableUtils.valueMapFrom(variableTypesMap.get(name), annotations.statisticsOf(name));
        }

        return new TrainVariableDatasetBuilder(trainVarsIndices, trainMetaVarsIndices, annotations, dataPlaceHolder,
                metaVariableData, variableTypesMap, trainValueMaps);
    }
}
