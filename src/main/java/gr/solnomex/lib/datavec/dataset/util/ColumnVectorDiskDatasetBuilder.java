/*
 * Writes a new disk dataset one variable at a time. The constructor opens a CSV writer and writes
 * the sample names as the header. Each added variable becomes one row holding its name and its
 * values mapped to strings, and its row index, type and metadata are recorded under its name.
 * build closes the writer and opens the file as a VariableDiskDataset, so build must come last;
 * the fixed-length form first checks how many variables were added.
 */
package gr.solnomex.lib.datavec.dataset.util;

import com.fenrevel.library.csv.CsvWriter;
import com.fenrevel.library.csv.StandardCsvWriter;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.diskdataset.DiskDataset;
import gr.solnomex.lib.datavec.dataset.diskdataset.VariableDiskDataset;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.util.ValueMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ColumnVectorDiskDatasetBuilder extends VectorDatasetBuilder {
    private final String basePth;
    private final String name;
    private final String[] sampleNames;
    private final Variable[] metaVars;
    /**
     * Maps variable name to its row index, type and metadata. A repeated name overwrites the
     * entry, while both rows stay in the file.
     */
    private final Map<String, DiskDataset.IndexTypeMeta> varIndexTypeMetaMap;
    private final CsvWriter writer;
    /**
     * Expected number of variables, or -1 for no limit.
     */
    private final int sz;
    private int cnt;

    private ColumnVectorDiskDatasetBuilder(String basePth, String name, String[] sampleNames, Variable[] metaVars, int sz) {
        this.basePth = basePth;
        this.name = name;

        this.sampleNames = sampleNames;
        this.metaVars = metaVars;
        // The file is opened and its header written here, so creating a builder already touches
        // the disk.
        writer = getWriter(Path.of(basePth, name));
        varIndexTypeMetaMap = new HashMap<>();

        try {
            writer.writeHeader(sampleNames);
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file");
        }
        cnt = 0;
        this.sz = sz;

    }

    private ColumnVectorDiskDatasetBuilder(String basePth, String name, String[] sampleNames, Variable[] metaVars) {
        this.basePth = basePth;
        this.name = name;

        this.sampleNames = sampleNames;
        this.metaVars = metaVars;
        writer = getWriter(Path.of(basePth, name));
        varIndexTypeMetaMap = new HashMap<>();

        try {
            writer.writeHeader(sampleNames);
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file");
        }
        cnt = 0;
        this.sz = -1;

    }

    private static CsvWriter getWriter(Path p) {
        try {
            return StandardCsvWriter.of(DataSink.writingToPath(p));
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file");
        }
    }

    public static VectorDatasetBuilder from(VariableDiskDataset d) {
        String basePth = d.getBasePth();
        // The long addition happens before the string concatenation, so the name is the number
        // nanoTime + 95 followed by the source's name; for example, a nanoTime of 1000 with name
        // d.csv gives 1095d.csv.
        String name = System.nanoTime() + 95L + d.getName();
        Variable[] metaVars = d.getMetaVariables();

        String[] sampleNames = d.getSampleNames();
        Path filePth = Path.of(basePth, name);
        // Any existing file at that path is deleted before the writer opens it.
        if (filePth.toFile().exists()) filePth.toFile().delete();

        return new ColumnVectorDiskDatasetBuilder(basePth, name, sampleNames, metaVars);
    }

    public static VectorDatasetBuilder withFixedLength(VariableDiskDataset d, int sz) {
        String basePth = d.getBasePth();
        String name = System.nanoTime() + 95L + d.getName();
        Variable[] metaVars = d.getMetaVariables();

        String[] sampleNames = d.getSampleNames();

        Path filePth = Path.of(basePth, name);
        if (filePth.toFile().exists()) filePth.toFile().delete();

        return new ColumnVectorDiskDatasetBuilder(basePth, name, sampleNames, metaVars, sz);
    }

    private VariableType getVariableType(Variable v) {
        // The first matching check wins, so this order decides the type of a variable that is an
        // instance of more than one of these classes.
        if (v instanceof OrdinalVariable) {
            return VariableType.ORDINAL;

        } else if (v instanceof ContinuousVariable) {
            return VariableType.CONTINUOUS;

        } else if (v instanceof BinaryVariable) {
            return VariableType.BINARY;

        } else if (v instanceof CategoricalVariable) {
            return VariableType.CATEGORICAL;
        }

        throw new UnsupportedOperationException("Unsupported variable type: " + v.getClass().getName());
    }

    @Override
    public void addVariable(Variable var) {

        // cnt is the row index after the header, matching the counting in VariableDiskDataset.
        varIndexTypeMetaMap.put(var.getName(), new DiskDataset.IndexTypeMeta(cnt++, getVariableType(var), var.getMetaData()));
        double[] dataRef = var.getDataRef();
        String[] vals = new String[dataRef.length];

        // Values go through the variable's value map, so each cell holds the mapped string and not
        // the raw double; the row should have one value per header sample.
        ValueMap vmap = var.getMetaData().getValueMap();
        for (int i = 0; i < vals.length; i++) {
            vals[i] = vmap.mapValue(dataRef[i]);
        }
        try {
            writer.writeSample(var.getName(), vals);
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file");
        }

    }

    @Override
    public Dataset build() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not write to file");
        }

        // With -1 any count is accepted.
        if (sz != -1) {
            if (cnt != sz)
                throw new IllegalStateException(String.format("Expected %s variables, but %s variables have been added", sz, cnt));
        }
        // The dataset reads back the file just closed, using the metadata gathered while adding
        // variables.
        return new VariableDiskDataset(basePth, name, sampleNames, varIndexTypeMetaMap, metaVars);
    }
}
