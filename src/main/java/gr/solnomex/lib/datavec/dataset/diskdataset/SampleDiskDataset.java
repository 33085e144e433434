/*
 * Serves a dataset stored as a CSV file of one row per sample: a header of variable names, then
 * the sample's name and one value per variable. A variable is read as a column of the file;
 * variable subsets keep the file and only narrow the variables that they serve.
 */
package gr.solnomex.lib.datavec.dataset.diskdataset;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.csv.CsvWriter;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.variable.Variable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * A file row is the sample name followed by the variable values. IndexTypeMeta.index counts from
 * the first value cell, so index 0 is the second cell of the row.
 */
public class SampleDiskDataset extends DiskDataset {

    public SampleDiskDataset(String basePth, String name, String[] sampleNames, Map<String, IndexTypeMeta> varIndexTypeMetaMap, Variable[] metaVars) {
        super(basePth, name, sampleNames, varIndexTypeMetaMap, metaVars);
    }

    /**
     * Same file and variables; only the meta variables differ.
     */
    public SampleDiskDataset withMetaVariables(Variable[] metaVariables) {
        return new SampleDiskDataset(basePth, name, sampleNames, getVarIndexTypeMetaMap(), metaVariables);
    }

    /**
     * The file's data rows, each without its sample name.
     */
    private List<String[]> readRows() {
        // Reads the whole file on each call and keeps the values of all samples in memory until
        // the caller drops them.
        List<String[]> rows = new ArrayList<>();
        try (CsvReader reader = getReader()) {
            reader.readLine();
            CsvLine line;
            while ((line = reader.readLine()) != null) {
                // tailArray drops the sample-name cell, so r[index] lines up with
                // IndexTypeMeta.index.
                rows.add(line.tailArray());
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read file: " + name, e);
        }
        return rows;
    }

    /**
     * Maps dataset position i to its name and file column. With header "id,a,b" and row "s1,3,7",
     * variable b at index 1 gets "7" from that row.
     */
    private Variable column(List<String[]> rows, int i) {
        String varName = indexToVarName.get(i);
        int col = getVarIndexTypeMetaMap().get(varName).index();
        // withName is false because readRows has already dropped the name cells.
        return loadVariable(varName, rows.stream().map(r -> r[col]).toArray(String[]::new), false);
    }

    @Override
    public Variable getVariable(int i) {
        // Reads the full file to build one variable.
        return column(readRows(), i);
    }

    @Override
    public Dataset toColumnDataset() {
        // Reads the file once and builds every variable from the same rows.
        List<String[]> rows = readRows();
        Variable[] variables = IntStream.range(0, getNumVars()).mapToObj(i -> column(rows, i)).toArray(Variable[]::new);
        return new SimpleColumnDataset(variables, sampleNames, metaVars);
    }

    @Override
    public SampleDiskDataset getVariableSubset(List<Integer> variables) {
        Map<String, IndexTypeMeta> map = new HashMap<>();
        // File indices are kept, so the new dataset reads the same columns. Its positions follow
        // file order, not the order of variables, and a repeated position is kept once: [2,0] over
        // a,b,c gives 0=a, 1=c.
        variables.forEach(i -> map.put(indexToVarName.get(i), getVarIndexTypeMetaMap().get(indexToVarName.get(i))));
        return new SampleDiskDataset(basePth, name, sampleNames, map, metaVars);
    }

    @Override
    public SampleDiskDataset getComplementaryVariableSubset(int[] variables) {
        List<Integer> keep = new ArrayList<>(IntStream.range(0, getNumVars()).boxed().toList());
        // Removes by value, not by list index. Positions the dataset does not hold are ignored.
        Arrays.stream(variables).forEach(v -> keep.remove(Integer.valueOf(v)));
        return getVariableSubset(keep);
    }

    @Override
    public Dataset getSampleSubset(List<Integer> samples) {
        return toColumnDataset().getSampleSubset(samples);
    }

    /**
     * Writes the variables one per row, in dataset order, to a file beside this one.
     */
    @Override
    public VariableDiskDataset toVariableDiskDataset() {
        // Loads all values first, then writes one line per variable.
        Dataset data = toColumnDataset();
        // The name depends on the sample names and on the variable names in dataset order.
        Path file = getFile("vardisk_" + name, Arrays.asList(sampleNames), new ArrayList<>(indexToVarName.values()));
        Map<String, IndexTypeMeta> map = new HashMap<>();
        try (CsvWriter writer = getWriter(file)) {
            writer.writeHeader(sampleNames);
            for (int i = 0; i < getNumVars(); i++) {
                Variable v = data.getVariable(i);
                IndexTypeMeta itm = getVarIndexTypeMetaMap().get(v.getName());
                // The new index is the dataset position, which is the row of the variable in the
                // written file as getLines counts rows.
                map.put(v.getName(), new IndexTypeMeta(i, itm.type(), itm.meta()));
                // Each row is the variable name followed by its values, written through the value
                // map of the variable.
                writer.writeSample(v.getName(), itm.meta().getValueMap().mapValues(v.getDataCopy()));
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file: " + file, e);
        }
        // Only the file name is kept because readers join it to basePth again, and getFile created
        // the file there.
        return new VariableDiskDataset(basePth, file.toFile().getName(), sampleNames, map, metaVars);
    }
}
