/*
 * Builds a dataset of a fixed number of variables from named string rows added one at a time.
 * Types default to CONTINUOUS. A variable with given metadata keeps its value map, so that new data
 * is coded as the data that a model was trained on; the others get a direct map (CONTINUOUS) or a
 * categorical map of the values they hold. META variables become meta variables of the dataset.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SampleDatasetBuilder {

    private final String[] variableNames;
    private final VariableType[] variableTypes;
    private final VariableMetaData[] variableMetaDatas;
    private final List<String[]> rows = new ArrayList<>();
    private final List<String> sampleNames = new ArrayList<>();

    public SampleDatasetBuilder(int numVars) {
        variableNames = new String[numVars];
        variableTypes = new VariableType[numVars];
        variableMetaDatas = new VariableMetaData[numVars];
        Arrays.fill(variableTypes, VariableType.CONTINUOUS);
    }

    public SampleDatasetBuilder setVariableNames(String[] names) {
        if (names.length != variableNames.length) {
            throw new IllegalArgumentException("Expected " + variableNames.length + " variable names, got " + names.length);
        }
        System.arraycopy(names, 0, variableNames, 0, names.length);
        return this;
    }

    /**
     * Each metadata is given to the variable of the same name; metadata of a name that the
     * builder does not hold (such as an outcome absent from the data) is skipped.
     */
    public SampleDatasetBuilder setVariableMetaDatas(VariableMetaData[] metaDatas) {
        for (VariableMetaData metaData : metaDatas) {
            int i = Arrays.asList(variableNames).indexOf(metaData.getName());
            if (i >= 0) {
                variableMetaDatas[i] = metaData;
            }
        }
        return this;
    }

    /**
     * @throws IllegalArgumentException when a name is not one of the variable names
     */
    public SampleDatasetBuilder setVariableTypes(String[] names, VariableType type) {
        for (String name : names) {
            int i = Arrays.asList(variableNames).indexOf(name);
            if (i < 0) {
                throw new IllegalArgumentException("No variable named " + name);
            }
            variableTypes[i] = type;
        }
        return this;
    }

    public SampleDatasetBuilder addSample(String[] values, String name) {
        if (values.length != variableNames.length) {
            throw new IllegalArgumentException("Sample " + name + " has " + values.length + " values, expected " + variableNames.length);
        }
        rows.add(values.clone());
        sampleNames.add(name);
        return this;
    }

    public SimpleDataset build() {
        int numMetaVars = (int) Arrays.stream(variableTypes).filter(VariableType.META::equals).count();
        double[][] data = new double[rows.size()][variableNames.length - numMetaVars];
        Sample[] samples = new Sample[rows.size()];
        for (int j = 0; j < samples.length; j++) {
            samples[j] = new Sample(new SimpleVectorData(data[j]), new SampleMetaData(sampleNames.get(j)));
        }
        Variable[] variables = new Variable[variableNames.length - numMetaVars];
        Variable[] metaVariables = new Variable[numMetaVars];
        int v = 0, mv = 0;
        for (int i = 0; i < variableNames.length; i++) {
            String name = variableNames[i] != null ? variableNames[i] : BuilderUtils.defaultVariableName(i);
            VariableMetaData meta = variableMetaDatas[i];
            if (meta == null || meta.getValueMap() == null) {
                ValueMap map = variableTypes[i] == VariableType.CONTINUOUS ? DirectValueMap.INSTANCE : new CategoricalValueMap(i, rows);
                meta = new VariableMetaData(name, map);
            }
            if (variableTypes[i] == VariableType.META) {
                double[] values = new double[rows.size()];
                for (int j = 0; j < values.length; j++) {
                    values[j] = meta.getValueMap().mapValue(rows.get(j)[i]);
                }
                metaVariables[mv++] = variableTypes[i].create(new SimpleVectorData(values), meta);
            } else {
                for (int j = 0; j < data.length; j++) {
                    data[j][v] = meta.getValueMap().mapValue(rows.get(j)[i]);
                }
                variables[v] = variableTypes[i].create(new DatasetVariableVectorData(data, v), meta);
                v++;
            }
        }
        return new SimpleDataset(data, variables, samples, metaVariables);
    }
}
