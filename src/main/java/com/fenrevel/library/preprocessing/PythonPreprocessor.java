/*
 * Applies an already fitted Python preprocessing model, held as serialized bytes, to a Dataset by
 * running an external Python script. preprocess writes the bytes to a temporary file and sends the
 * transposed data, the variable names and that file's path as a PREP_TRANSFORM JSON command. It
 * then reads back a JSON result with new columns, names and categorical value lists. buildDataset
 * turns that result into a Dataset, reusing the input's variable metadata where it still fits and
 * creating fresh metadata otherwise. postprocess runs the same transform, and construct returns
 * its input.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fenrevel.library.encoding.Json;
import com.fenrevel.library.external.ExternalCommand;
import com.fenrevel.library.external.ProcessPythonEngine;
import com.fenrevel.library.preprocessing.enums.TaskType;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DoubleDatasetBuilder;
import gr.solnomex.lib.datavec.dataset.util.VariableType;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PythonPreprocessor extends Preprocessor {

  private static final Duration TIMEOUT = Duration.ofMinutes(20);

  @JsonProperty("algName") protected final String algName;

  @JsonProperty("pthToScript") protected final String pthToScript;

  @JsonProperty("parameters") protected final Map<String, Object> parameters;

  /**
   * Serialized Python model state, written verbatim to the temporary file whose path is handed to
   * the script.
   */
  @JsonProperty("pythonInstance") protected byte[] pythonInstance;

  @JsonCreator
  public PythonPreprocessor(
      @JsonProperty("algName") String algName,
      @JsonProperty("pythonInstance") byte[] pythonInstance,
      @JsonProperty("parameters") Map<String, Object> parameters,
      @JsonProperty("pthToScript") String pthToScript,
      @JsonProperty("supplementaryMetaData") Map<String, Set<VariableMetaData>> supplementaryMetaData) {
    this.algName = algName;
    this.pthToScript = pthToScript;
    this.parameters = parameters;
    this.pythonInstance = pythonInstance;
    this.supplementaryMetaData = supplementaryMetaData;
  }

  private static class PythonPrepTransformArgs extends ExternalCommand {
    @JsonProperty("bytesPth") private final String bytesPth;
    @JsonProperty("dataset") private final double[][] dataset;
    @JsonProperty("task_type") private final String taskType;
    @JsonProperty("names") private final String[] names;

    public PythonPrepTransformArgs(String bytesPth, double[][] dataset, String[] names) {
      super("PREP_TRANSFORM");
      this.bytesPth = bytesPth;
      this.dataset = dataset;
      this.names = names;
      this.taskType = TaskType.TRANSFORM.value();
    }

    /**
     * Deletes the temporary bytes file; the boolean result of delete is ignored, so a failed
     * deletion goes unnoticed.
     */
    public void cleanUp() {
      new File(bytesPth).delete();
    }

    public static PythonPrepTransformArgs withBytes(
        double[][] dataset, String[] names, byte[] bytes) throws IOException {
      // The file is created relative to the working directory with a random UUID suffix, so
      // separate calls do not share a file, and the stream is closed before the path is passed on.
      File outputFile = new File("tmpprep" + "-" + UUID.randomUUID().toString());
      try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
        outputStream.write(bytes);
      }
      return new PythonPrepTransformArgs(outputFile.toString(), dataset, names);
    }
  }

  protected static record PythonPrepResult(
      @JsonProperty("data") double[][] data,
      @JsonProperty("names") String[] names,
      @JsonProperty("vmaps") Map<String, String[]> vmaps) {
    @JsonProperty("data")
    public double[][] data() {
      return data;
    }

    @JsonProperty("names")
    public String[] names() {
      return names;
    }

    @JsonProperty("vmaps")
    public Map<String, String[]> vmaps() {
      return vmaps;
    }
  }

  /**
   * Any failure, whether the name is missing or the variable is not continuous, falls back to new
   * metadata with a direct value map.
   */
  private VariableMetaData loadMetaOrCont(String name, Dataset data) {
    VariableMetaData ret;
    try {
      Variable variable = data.getVariable(name);
      if (!(variable instanceof ContinuousVariable)) throw new IllegalArgumentException(name);
      ret = variable.getMetaData();
    } catch (Exception e) {
      ret = new VariableMetaData(name, DirectValueMap.INSTANCE);
    }
    return ret;
  }

  /**
   * Keeps the input variable's metadata only when it is categorical and its original values equal
   * the returned values in the same order. Otherwise it builds a new categorical value map from
   * the returned values; for example, input {low, high} against returned {high, low} gets fresh
   * metadata.
   */
  private VariableMetaData loadMetaOrCat(String name, Dataset data, String[] values) {
    VariableMetaData ret;
    try {
      Variable variable = data.getVariable(name);
      if (!(variable instanceof CategoricalVariable)) throw new IllegalArgumentException(name);
      ret = variable.getMetaData();
      ValueMap vmap = ret.getValueMap();
      if (!(vmap instanceof CategoricalValueMap)
          || !Arrays.equals(((CategoricalValueMap) vmap).getOriginalValues(), values)) {
        throw new IllegalArgumentException(name);
      }
    } catch (Exception e) {
      ValueMap vmap = new CategoricalValueMap(values);
      ret = new VariableMetaData(name, vmap);
    }
    return ret;
  }

  /**
   * Each row of res.data is one output variable, and the builder takes the first row's length as
   * the sample count, so res.data must be non-empty and rectangular. Names with no entry in vmaps
   * become continuous; the rest are categorical, or binary when they have at most two values.
   */
  protected Dataset buildDataset(PythonPrepResult res, Dataset data) {
    DoubleDatasetBuilder builder = new DoubleDatasetBuilder(res.data[0].length, res.names.length);
    for (int i = 0; i < res.data.length; i++) {
      builder.setVariable(i, res.data[i]);
      VariableMetaData vmeta;
      if (!res.vmaps.containsKey(res.names[i])) {
        vmeta = loadMetaOrCont(res.names[i], data);
        builder.setVariableType(i, VariableType.CONTINUOUS);
      } else {
        vmeta = loadMetaOrCat(res.names[i], data, res.vmaps.get(res.names[i]));
        builder.setVariableType(
            i, vmeta.getNumValues() > 2 ? VariableType.CATEGORICAL : VariableType.BINARY);
      }
      builder.setVariableMetaData(i, vmeta);
    }
    // Meta variables and sample metadata are carried over from the input, so the script's output
    // must keep the same samples in the same order.
    builder.setMetaVariables(data.getMetaVariables());
    return builder.setSampleMetaDatas(data.getSampleMetaData()).build();
  }

  @Override
  public Dataset preprocess(Dataset data) {
    // A transposed copy of the data is sent as the script's input, together with one name per
    // variable.
    double[][] alldata = data.getTransposedDataCopy();
    String[] names = Arrays.stream(data.asVariables()).map(Variable::getName).toArray(String[]::new);
    ProcessPythonEngine python = new ProcessPythonEngine();
    PythonPrepTransformArgs args = null;
    try {
      args = PythonPrepTransformArgs.withBytes(alldata, names, pythonInstance);
      String json = python.eval(this.pthToScript, Json.writeAsStringOrThrow(args), 1);
      // A null reply from the script is treated as a failure.
      if (null == json) throw new IllegalStateException("Null prep transform response");
      PythonPrepResult res = Json.readOrThrow(json, PythonPrepResult.class);
      return buildDataset(res, data);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException("Null prep transform response");
    } finally {
      // Runs on both success and failure, removing the temporary file once it has been created.
      if (args != null) args.cleanUp();
    }
  }

  @Override
  public Dataset postprocess(Dataset data) { return preprocess(data); }

  @Override
  public Dataset construct(Dataset data) {
    return data;
  }
}
