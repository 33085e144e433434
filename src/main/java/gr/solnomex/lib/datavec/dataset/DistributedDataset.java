/*
 * A dataset whose variables are spread over several files, each listed with its variable names.
 * Only the counts, sample names, sample index mapping and file layout are kept in memory, and most
 * per-value accessors throw. Variable indices are global: each file's variables follow all
 * variables of the files before it in map order. getSubset either narrows the sample selection
 * without reading anything, or reads each file through the loader and builds an in-memory
 * SimpleDataset from the requested columns.
 */
package gr.solnomex.lib.datavec.dataset;

import gr.solnomex.lib.datavec.dataset.util.DatasetFileLoader;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.Indices;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.util.Sorter;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributedDataset extends Dataset {

    private static final long serialVersionUID = 5886802438204286024L;
    private final int nvars;
    private final int nsamples;
    /**
     * Maps each sample position here to a sample index of the dataset it was narrowed from, and
     * narrowing again composes the maps. For example, {4,7,9} narrowed to samples [2,0] becomes
     * {9,4}.
     */
    private final int[] sampleIndices;
    private final String[] sampleNames;

    /**
     * Maps each file name to the variable names it holds. Insertion order fixes the global
     * numbering: files A:[x,y] then B:[z] give x=0, y=1, z=2.
     */
    private final LinkedHashMap<String, LinkedList<String>> files;
    private final DatasetFileLoader loader;

    /**
     * The map, loader and arrays are kept by reference, and the sample-narrowing branch of
     * getSubset hands the same map and loader to the new instance.
     */
    public DistributedDataset(DatasetFileLoader loader, LinkedHashMap files, int nsamples, int nvars, int[] sampleIndices, String[] sampleNames) {
        super();
        this.loader = loader;
        this.files = files;
        this.nsamples = nsamples;
        this.nvars = nvars;
        this.sampleIndices = sampleIndices;
        this.sampleNames = sampleNames;
    }

    @Override
    public Iterator<Variable> variableIterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getNumVars() {
        return nvars;
    }

    @Override
    public int getNumSamples() {
        return nsamples;
    }

    @Override
    public Sample[] asSamples() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Variable[] asVariables() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double getValueAt(int sample, int variable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Variable getVariable(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Sample getSample(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Answers from the stored names, so getSampleName and getSampleNames work even though
     * getSample throws.
     */
    @Override
    public String getSampleName(int i) {
        return sampleNames[i];
    }

    @Override
    public double[][] getDataCopy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double[][] getTransposedDataCopy() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Variable[] variablesRef() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SampleMetaData[] getSampleMetaData() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected SampleMetaData[] getSampleMetaData(Indices<Sample> indices) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public VariableMetaData[] getVariableMetaData() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public VariableMetaData[] getVariableMetaData(String[] vars) {
        return null;
    }

    @Override
    public Dataset getSubset(List<Integer> samples, List<Integer> variables) {

        // The branch is chosen by count alone, so any list of nvars indices, in any order, yields
        // a dataset that keeps all variables.
        if (variables.size() == nvars) {
            /*
            I select a sample subset. In this case of a distributed dataset
            it is a lot easier as we have knowledge of the data before loading
            as we have loaded a file/condition.
             */
            int[] newSIndices = new int[samples.size()];
            String[] newSnames = new String[samples.size()];

            int i = 0;
            for (int idx : samples) {
                newSIndices[i] = sampleIndices[idx];
                newSnames[i] = sampleNames[idx];
                i++;
            }

            return new DistributedDataset(loader, files, samples.size(), variables.size(), newSIndices, newSnames);
        }

        /*
        Need to load multiple files and construct the dataset. The proper way
        of doing this requires variable vector data.
        
        TODO: Change to variable vector data and clean it up
         */
        //Loaded data
        Sample[] newsamples = new Sample[samples.size()];
        Variable[] newvariables = new Variable[variables.size()];
        int var_idx = 0;
        double[][] newdata = new double[samples.size()][variables.size()];

        // Arrays.binarySearch below needs vars in ascending order, so that the variables each file
        // supplies form one contiguous run.
        int[] vars = variables.stream().mapToInt(i -> i).toArray();
        Sorter sorter = new Sorter(vars);
        sorter.sortAscending(vars);
        int i = 0;
        // Start of the part of vars not yet claimed by an earlier file.
        int binary_search_from = 0;
        // Index of the first variable of the current file among all variables.
        int offset = 0;
        for (Map.Entry<String, LinkedList<String>> entry : files.entrySet()) {
            DatasetLoadResult res = null;
            try {
                // Each file is read with its full list of variable names, and only the requested
                // columns are taken from the result afterwards.
                res = loader.readDataFromFile("", entry.getKey(), null, new String[0], entry.getValue().toArray(new String[entry.getValue().size()]), new String[0], new String[0]);
            } catch (Exception ex) {
                Logger.getLogger(DistributedDataset.class.getName()).log(Level.SEVERE, null, ex);
            }
            Dataset tmp_data = res.data();

            // The requested variables of this file end before the first index of the next file;
            // binarySearch gives -(insertion point) - 1 when that index is not requested.
            int search_to = Arrays.binarySearch(vars, binary_search_from, vars.length, offset + tmp_data.getNumVars());
            if (search_to < 0) {
                search_to = -search_to - 1;
            }
            // With files A:[x,y] and B:[z] and vars {1,2}: for A, offset 0, searching 2 finds
            // index 1, so A contributes local index 1. For B, offset 2, searching 3 from index 1
            // finds nothing, the insertion point is 2, so B contributes 2 - 2 = 0.
            List<Integer> newVarIndices = new LinkedList<>();
            for (int idx = binary_search_from; idx < search_to; idx++) {
                newVarIndices.add(vars[idx] - offset);
            }
            binary_search_from = search_to;
            offset += tmp_data.getNumVars();

            // This file's columns go into newdata after those of the files before it.
            double[][] filedata = getSubset(tmp_data.getDataCopy(), new Indices<Sample>(samples), new Indices<Variable>(newVarIndices));
            for (int s = 0; s < filedata.length; s++) {
                // Here var_idx equals the number of columns already filled by earlier files,
                // because it grows by one for each variable added below.
                System.arraycopy(filedata[s], 0, newdata[s], var_idx, filedata[s].length);
            }
            int sam_idx = 0;
            for (int idx : samples) {
                // These samples are rebuilt in every file's pass, so the ones left after the loop
                // carry the sample metadata of the last file read.
                newsamples[sam_idx] = new Sample(new SimpleVectorData(newdata[sam_idx]), tmp_data.asSamples()[idx].getMetaData());
                sam_idx++;
            }

            for (int idx : newVarIndices) {
                Variable tmp_var = tmp_data.getVariable(idx);
                // Each new variable is created over newdata at column position var_idx and keeps
                // the metadata of the variable in the file.
                newvariables[i] = tmp_var.create(new DatasetVariableVectorData(newdata, var_idx), tmp_var.getMetaData());
                i++;
                var_idx++;
            }
        }

        // The assembled dataset has no meta variables.
        return new SimpleDataset(newdata, newvariables, newsamples, new Variable[0]);
    }

    @Override
    public int getVariableIndex(String name) {
        // Returns the name's position inside the first file that lists it, plus the total variable
        // count of earlier files; with the example layout, "z" gives 2. A name found in no file
        // gives Integer.MIN_VALUE.
        int idx = 0;

        for (Map.Entry<String, LinkedList<String>> entry : files.entrySet()) {
            if (entry.getValue().contains(name)) {
                return idx + entry.getValue().indexOf(name);
            }
            idx += entry.getValue().size();
        }

        return Integer.MIN_VALUE;
    }

    @Override
    public int getSampleIndex(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int[] getVariableIndices(String[] names) {
        int[] result = new int[names.length];
        Map<String, Integer> varmap = new HashMap<>();
        int j = 0;
        for (Map.Entry<String, LinkedList<String>> entry : files.entrySet()) {
            for (var var : entry.getValue()) {
                // putIfAbsent keeps the first occurrence of a name that appears more than once,
                // which matches getVariableIndex stopping at the first file that contains the
                // name.
                varmap.putIfAbsent(var, j);
                j++;
            }
        }
        for (int i = 0; i < names.length; i++) {
            // A missing name yields Integer.MIN_VALUE, unlike getSampleIndices, where indexOf
            // yields -1.
            result[i] = varmap.getOrDefault(names[i], Integer.MIN_VALUE);
        }
        return result;
    }

    @Override
    public int[] getSampleIndices(String[] names) {
        LinkedList<String> snames = new LinkedList<String>();
        for (int i = 0; i < sampleNames.length; i++) {
            snames.add(sampleNames[i]);
        }
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // A linear search for each name, returning the first matching position.
            result[i] = snames.indexOf(names[i]);
        }
        return result;
    }

    public Set<String> getFileNames() {
        // Returns the map's key view in file order, backed by the map itself.
        return files.keySet();
    }

    public Dataset getFile(String file) {
        return null;
    }

    @Override
    public Variable getMetaVariable(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getMetaVariableIndex(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Variable[] getMetaVariables() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
