/*
 * Serves a dataset stored as a CSV file whose header row lists the sample names and whose every
 * other row is one variable: its name, then one value per sample. Variables are read by streaming
 * the file from the top and counting rows after the header. cacheVariables fills an in-memory map
 * so that getVariableSubset can skip the file when it holds every requested index. Sample subsets
 * are written to new CSV files, and an existing file of the same name is reused.
 */
package gr.solnomex.lib.datavec.dataset.diskdataset;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.csv.CsvWriter;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.Variable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

public class VariableDiskDataset extends DiskDataset {
  /**
   * Maps variable index to a loaded variable; only cacheVariables fills it, and cleanCache swaps
   * in a new map instead of clearing this one.
   */
  private ConcurrentHashMap<Integer, Variable> cachedVars = new ConcurrentHashMap<>();

  public VariableDiskDataset(String basePth, String name, String[] sampleNames, Map<String, IndexTypeMeta> varIndexTypeMetaMap, Variable[] metaVars) {
    super(basePth, name, sampleNames, varIndexTypeMetaMap, metaVars);

  }

  @Override
  public VariableDiskDataset toVariableDiskDataset() {
    return this;
  }

  @Override
  public synchronized Dataset getSampleSubset(List<Integer> sinds) {
    // indexToVarName is keyed by index, so filling by key puts names in row order; keys must cover
    // 0 to size - 1.
    String[] featNames = new String[indexToVarName.size()];
    indexToVarName.forEach((key, value) -> featNames[key] = value);
    String[] snames = sinds.stream().map(s -> sampleNames[s]).toArray(String[]::new);
    Path file = getFile("vardiskSampleSubset_" + getHashCode(sampleNames, getVarIndexTypeMetaMap()) + ".csv", Arrays.stream(snames).toList(), Arrays.stream(featNames).toList());
    String newName = file.toFile().getName();
    // Meta variables are cut to the same sample indices so they stay aligned with the new columns.
    Variable[] metaVars = Arrays.stream(this.metaVars).map(v -> v.getSubset(sinds)).toArray(Variable[]::new);

    if (file.toFile().exists()) {
      return new VariableDiskDataset(basePth, newName, snames, getVarIndexTypeMetaMap(), metaVars);
    }

    try (CsvWriter fw = getWriter(file); CsvReader reader = getReader()) {

      CsvLine line;
      // The header tail holds the sample names in column order, so sinds picks columns by
      // position; for example, [2, 0] writes the third sample and then the first.
      List<String> head = reader.readLine().tail();
      List<String> data;

      fw.writeHeader(sinds.stream().map(head::get).toArray(String[]::new));

      while ((line = reader.readLine()) != null) {
        data = line.tail();
        fw.writeSample(line.head(), sinds.stream().map(data::get).toArray());
      }

    } catch (IOException e) {
      // The partly written file is removed so that the exists check above cannot pick it up later.
      file.toFile().delete();
      throw new RuntimeException("Could not write to file: " + newName);
    }

    return new VariableDiskDataset(basePth, newName, snames, getVarIndexTypeMetaMap(), metaVars);

  }

  @Override
  public Iterator<Variable> variableIterator() {
    // Each iterator opens its own reader and skips the header row in its instance initializer, so
    // each call to next reads exactly one variable row.
    return new Iterator<>() {
      final CsvReader reader = getReader();
      CsvLine line;
      private int index = 0;

      {
        try {
          line = reader.readLine();
        } catch (IOException e) {
          throw new RuntimeException("Could not read variable");
        }
      }

      @Override
      public boolean hasNext() {
        // Reaching the end closes the reader, as a side effect of calling hasNext.
        if (index < getNumVars()) {
          return true;
        } else {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          return false;
        }
      }

      @Override
      public Variable next() {
        if (index < getNumVars()) {
          Variable ret;
          try {
            line = reader.readLine();
            index++;

            ret = loadVariable(line.head(), line.tailArray(), false);

          } catch (IOException e) {
            throw new RuntimeException("Could not read variable");
          }
          return ret;
        }
        throw new NoSuchElementException();
      }

      @Override
      public void remove() {

      }
    };
  }

  @Override
  public Sample[] asSamples() {
    return getVariableSubset(Indexing.rangeList(0, getNumVars() - 1)).asSamples();
  }

  @Override
  public Variable getVariable(int i) {
    // A cache miss reads the file but does not store the result.
    Variable ret = cachedVars.get(i);

    if (ret == null) {
      CsvReader reader;
      try {
        reader = getReader();
        CsvLine line;
        // Starts at -2 because the header row brings it to -1. For i = 1, the header gives -1, the
        // first variable row 0 and the second 1, where the loop stops.
        int iter = -2;
        while ((line = reader.readLine()) != null) {
          if (++iter == i) {
            break;
          }
        }
        reader.close();
        if (line == null) {
          throw new RuntimeException(String.format("Variable %s not found", i));
        }
        return loadVariable(line.head(), line.tailArray(), false);

      } catch (IOException e) {
        throw new RuntimeException("Could not read file");
      }
    }

    return ret;
  }

  public synchronized void cacheVariables(int from, int to, List<Integer> persistVars) {
    // Returns early when every index in [from, to) is cached; the two containsKey checks are quick
    // tests before the full scan.
    if (cachedVars.containsKey(from) && cachedVars.containsKey(to - 1) &&
            IntStream.range(from, to).filter(i -> !cachedVars.containsKey(i)).findAny().isEmpty()) return;

    // The range is read before the cache is trimmed, so a failed read leaves the cache unchanged.
    Variable[] vars = getVariables(from, to);
    // Drops every entry not in persistVars, including earlier ranges, so the cache ends up holding
    // the new range plus the pinned indices.
    cachedVars.keySet().retainAll(persistVars);

    int iter = 0;
    for (int i = from; i < to; i++) {
      cachedVars.put(i, vars[iter++]);
    }

    // Each pinned index not yet cached costs a full scan from the top of the file.
    for (int var : persistVars) {
      if (!cachedVars.containsKey(var)) {
        Variable variable = getVariable(var);
        cachedVars.put(var, variable);
      }
    }
  }

  public synchronized void cleanCache() {
    cachedVars = new ConcurrentHashMap<>();
  }

  /**
   * @param from included
   * @param to   excluded
   * @return vars in the index range
   */
  public Variable[] getVariables(int from, int to) {
    List<Variable> ret = new ArrayList<>();
    CsvReader reader;
    try {
      reader = getReader();
      CsvLine line;
      // Same offset as getVariable. For from = 2 and to = 4, rows 2 and 3 are loaded and the loop
      // stops at 4.
      int iter = -2;
      while ((line = reader.readLine()) != null) {
        if (++iter >= from && iter < to) {
          ret.add(loadVariable(line.head(), line.tailArray(), false));
        }
        if (iter >= to) break;
      }
      reader.close();
    } catch (IOException e) {
      throw new RuntimeException("Could not read file");
    }

    // A range past the last variable yields fewer rows, and that is an error, not a short array.
    if (ret.size() != to - from) throw new RuntimeException("Not all variables found!");

    return ret.toArray(Variable[]::new);
  }

  @Override
  public Dataset toColumnDataset() {
    Variable[] variables = getVariables(0, getNumVars());

    return new SimpleColumnDataset(variables, sampleNames, metaVars);

  }

  @Override
  public Variable[] asVariables() {
    throw new UnsupportedOperationException("AsVariables should not be used in VariableDiskDataset");
  }

  @Override
  public synchronized Dataset getVariableSubset(List<Integer> variables) {

    Variable[] dataVars;
    // A single uncached index sends the whole request to the file.
    if (!cachedVars.keySet().containsAll(variables)) {

      List<String[]> lines = getLines(variables);
      dataVars = new Variable[lines.size()];

      // The i-th line is named from the i-th requested index, so getLines must return lines in
      // request order.
      IntStream.range(0, lines.size()).forEach(i -> dataVars[i] = loadVariable(indexToVarName.get(variables.get(i)), lines.get(i), true));
    } else {
      dataVars = variables.stream().map(i -> cachedVars.get(i)).toArray(Variable[]::new);
    }

    return new SimpleColumnDataset(dataVars, sampleNames, metaVars);
  }

}
