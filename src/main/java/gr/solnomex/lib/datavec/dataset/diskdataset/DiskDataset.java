/*
 * A dataset whose values stay in a CSV file under basePth and are read when asked for. Each
 * variable is known by name through an IndexTypeMeta: its row or column in the file, its type and
 * its metadata (value map). Dataset positions follow the file positions. Operations that need all
 * values at once work on the in-memory dataset given by toColumnDataset.
 */
package gr.solnomex.lib.datavec.dataset.diskdataset;

import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.csv.CsvWriter;
import com.fenrevel.library.csv.StandardCsvWriter;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Subclasses decide how a variable is read from the file, through toColumnDataset and the
 * getVariable that several methods here call. This class keeps the names, positions and metadata
 * that every layout shares.
 */
public abstract class DiskDataset extends Dataset {

    /**
     * Where a variable stands in the file (row or column, not counting the names), its type and
     * its metadata.
     */
    public record IndexTypeMeta(int index, VariableType type, VariableMetaData meta) implements Serializable {
    }

    /**
     * Directory that holds the data file named name and every file derived through getFile.
     */
    protected final String basePth;
    protected final String name;
    /**
     * Sample position j is sampleNames[j]. getSampleNames hands out a copy, but getSampleName and
     * the subclasses use this array directly.
     */
    protected final String[] sampleNames;
    /**
     * Passed unchanged to subsets and column datasets. metaVariablesRef returns this same array,
     * while getMetaVariables returns a copy.
     */
    protected final Variable[] metaVars;
    /**
     * Dataset position to variable name, in file order.
     */
    protected final Map<Integer, String> indexToVarName = new HashMap<>();
    /**
     * Unmodifiable map keyed by variable name. Its index values are file positions and can have
     * gaps, for example after a variable subset.
     */
    private final Map<String, IndexTypeMeta> varIndexTypeMetaMap;

    protected DiskDataset(String basePth, String name, String[] sampleNames, Map<String, IndexTypeMeta> varIndexTypeMetaMap, Variable[] metaVars) {
        this.basePth = basePth;
        this.name = name;
        this.sampleNames = sampleNames;
        // Map.copyOf throws NullPointerException on a null key or value, so every listed variable
        // must carry an IndexTypeMeta.
        this.varIndexTypeMetaMap = Map.copyOf(varIndexTypeMetaMap);
        this.metaVars = metaVars;
        // Names are ordered by file index, and position i holds the i-th of them: indices {a=5,
        // b=2, c=9} give 0=b, 1=a, 2=c.
        List<String> names = varIndexTypeMetaMap.keySet().stream()
                .sorted(Comparator.comparingInt(n -> varIndexTypeMetaMap.get(n).index())).toList();
        for (int i = 0; i < names.size(); i++) {
            indexToVarName.put(i, names.get(i));
        }
    }

    public abstract VariableDiskDataset toVariableDiskDataset();

    public abstract Dataset toColumnDataset();

    public String getBasePth() {
        return basePth;
    }

    public String getName() {
        return name;
    }

    public Map<String, IndexTypeMeta> getVarIndexTypeMetaMap() {
        return varIndexTypeMetaMap;
    }

    /**
     * Opens basePth/name afresh on each call and the caller must close it. An IOException is
     * turned into an unchecked exception.
     */
    protected CsvReader getReader() {
        try {
            return CsvReader.from(DataSource.readingFromPath(Path.of(basePth, name)));
        } catch (IOException e) {
            throw new RuntimeException("Could not read file: " + name, e);
        }
    }

    protected static CsvWriter getWriter(Path file) {
        try {
            return StandardCsvWriter.of(DataSink.writingToPath(file));
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file: " + file, e);
        }
    }

    /**
     * A file under basePth for data derived from this dataset; its name also depends on the
     * samples and variables that it will hold, so different subsets get different files.
     */
    protected Path getFile(String fileName, List<String> samples, List<String> variables) {
        // The hash of both lists, in hex, prefixes the name. Lists with the same names in the same
        // order give the same file name, while reordering either list usually changes it.
        return Path.of(basePth, Integer.toHexString(Objects.hash(samples, variables)) + "_" + fileName);
    }

    /**
     * The hash of the key set ignores variable order and file indices, whereas the hash of
     * sampleNames depends on sample order.
     */
    protected static int getHashCode(String[] sampleNames, Map<String, IndexTypeMeta> varIndexTypeMetaMap) {
        return Objects.hash(Arrays.hashCode(sampleNames), varIndexTypeMetaMap.keySet());
    }

    /**
     * The variable of the given name over the given cells, which start with the name cell when
     * withName is true.
     */
    protected Variable loadVariable(String varName, String[] cells, boolean withName) {
        // varName must be a key of the map; otherwise itm is null and the next lines fail.
        IndexTypeMeta itm = varIndexTypeMetaMap.get(varName);
        // With withName, the cells ["age","3","5"] become the values ["3","5"].
        String[] values = withName ? Arrays.copyOfRange(cells, 1, cells.length) : cells;
        // The value map of the metadata turns the strings into the numbers that the variable of
        // this type is built over.
        return itm.type().create(new SimpleVectorData(itm.meta().getValueMap().mapValues(values)), itm.meta());
    }

    /**
     * The whole lines (name cell first) of the variables at the given positions, in the order
     * asked for; variables are stored one per line after the header.
     */
    protected List<String[]> getLines(List<Integer> variables) {
        // Rows are collected first and ordered afterwards. One pass over the file thus serves
        // positions asked in any order, and a position asked twice yields the same array twice.
        Map<Integer, String[]> found = new HashMap<>();
        try (CsvReader reader = getReader()) {
            // Skips the header, so row 0 is the first variable line, matching IndexTypeMeta.index.
            reader.readLine();
            var line = reader.readLine();
            for (int row = 0; line != null; row++, line = reader.readLine()) {
                // The positions asked for are file rows (IndexTypeMeta.index), not dataset
                // positions. contains scans the list once for each row.
                if (variables.contains(row)) {
                    found.put(row, line.list().toArray(String[]::new));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read file: " + name, e);
        }
        List<String[]> lines = new ArrayList<>();
        for (int v : variables) {
            // A row beyond the end of the file is reported by its position.
            if (!found.containsKey(v)) {
                throw new RuntimeException(String.format("Variable %s not found", v));
            }
            lines.add(found.get(v));
        }
        return lines;
    }

    @Override
    public int getNumVars() {
        return indexToVarName.size();
    }

    @Override
    public int getNumSamples() {
        return sampleNames.length;
    }

    @Override
    public String[] getSampleNames() {
        return sampleNames.clone();
    }

    @Override
    public String getSampleName(int i) {
        return sampleNames[i];
    }

    @Override
    public String getVariableName(int i) {
        // Null for a position outside 0 to getNumVars()-1.
        return indexToVarName.get(i);
    }

    @Override
    public Iterator<Variable> variableIterator() {
        // Each step calls getVariable, so a subclass that reads the file for each variable reads
        // it once per step.
        return IntStream.range(0, getNumVars()).mapToObj(this::getVariable).iterator();
    }

    @Override
    public Sample[] asSamples() {
        // This method and the other delegating ones build a new in-memory dataset on each call,
        // reading the file again every time.
        return toColumnDataset().asSamples();
    }

    @Override
    public Variable[] asVariables() {
        return toColumnDataset().asVariables();
    }

    @Override
    public Variable[] variablesRef() {
        return toColumnDataset().variablesRef();
    }

    @Override
    public Variable[] metaVariablesRef() {
        return metaVars;
    }

    @Override
    public double getValueAt(int sample, int variable) {
        // Loads the whole variable to return one of its values.
        return getVariable(variable).getValueAt(sample);
    }

    @Override
    public Variable getMetaVariable(int index) {
        return metaVars[index];
    }

    @Override
    public Variable[] getMetaVariables() {
        return metaVars.clone();
    }

    @Override
    public Sample getSample(int index) {
        return toColumnDataset().getSample(index);
    }

    @Override
    public double[][] getDataCopy() {
        return toColumnDataset().getDataCopy();
    }

    @Override
    public double[][] getTransposedDataCopy() {
        return toColumnDataset().getTransposedDataCopy();
    }

    @Override
    public SampleMetaData[] getSampleMetaData() {
        return Arrays.stream(sampleNames).map(SampleMetaData::new).toArray(SampleMetaData[]::new);
    }

    @Override
    protected SampleMetaData[] getSampleMetaData(Indices<Sample> samples) {
        List<SampleMetaData> ret = new ArrayList<>();
        // Each index is used directly as a position into sampleNames.
        samples.forEach(i -> ret.add(new SampleMetaData(sampleNames[i])));
        return ret.toArray(SampleMetaData[]::new);
    }

    @Override
    public VariableMetaData[] getVariableMetaData() {
        // Returned in dataset position order.
        return IntStream.range(0, getNumVars()).mapToObj(i -> varIndexTypeMetaMap.get(indexToVarName.get(i)).meta()).toArray(VariableMetaData[]::new);
    }

    @Override
    public VariableMetaData[] getVariableMetaData(String[] vars) {
        // Returned in the order of vars. A name not in the map makes get return null, and the call
        // fails.
        return Arrays.stream(vars).map(v -> varIndexTypeMetaMap.get(v).meta()).toArray(VariableMetaData[]::new);
    }

    @Override
    public Dataset getSubset(List<Integer> samples, List<Integer> variables) {
        // The variable subset is taken first, so the sample subset, which loads values into
        // memory, loads only the chosen variables.
        return getVariableSubset(variables).getSampleSubset(samples);
    }

    @Override
    public int getVariableIndex(String varName) {
        // Linear search over positions. Returns -1 when no variable has the name, and
        // getVariableIndices passes that -1 through.
        return IntStream.range(0, getNumVars()).filter(i -> indexToVarName.get(i).equals(varName)).findFirst().orElse(-1);
    }

    @Override
    public int getMetaVariableIndex(String varName) {
        return IntStream.range(0, metaVars.length).filter(i -> metaVars[i].getName().equals(varName)).findFirst().orElse(-1);
    }

    @Override
    public int getSampleIndex(String sampleName) {
        // Returns -1 when the name is missing. With duplicate names, it returns the first
        // position.
        return Arrays.asList(sampleNames).indexOf(sampleName);
    }

    @Override
    public int[] getVariableIndices(String[] names) {
        return Arrays.stream(names).mapToInt(this::getVariableIndex).toArray();
    }

    @Override
    public int[] getSampleIndices(String[] names) {
        return Arrays.stream(names).mapToInt(this::getSampleIndex).toArray();
    }
}
