/*
 * Fits and applies user-supplied R preprocessing functions over an Rserve connection. create
 * copies the training data and outcome into R as matrices and passes the indices of the binary,
 * categorical, ordinal and continuous variables. It then sources <preprocess_function>.R from
 * path, calls that function and keeps the returned matrix. The returned RFunctionsPreprocessor
 * later sends a new dataset plus that fitted matrix to <apply_function>.R and rebuilds a Dataset
 * from the result using the input's types and metadata. Connections come from CountDown.get and
 * are handed back by CountDown.unget in finally blocks.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DoubleDatasetBuilder;
import gr.solnomex.lib.datavec.outcome.CategoricalOutcome;
import gr.solnomex.lib.datavec.outcome.ContinuousOutcome;
import gr.solnomex.lib.datavec.outcome.Outcome;
import gr.solnomex.lib.datavec.outcome.SurvivalOutcome;
import gr.solnomex.lib.datavec.util.CountDown;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;

public class RFunctionsFactory extends PreprocessorFactory {

  private static final long serialVersionUID = -1327767962370690377L;

  /**
   * Not final because create replaces backslashes with forward slashes in it, which also changes
   * what equals, hashCode and toString see after the first call.
   */
  private String path;
  private final String preprocess_function;
  private final String apply_function;
  /**
   * Appended directly after the last argument of each R call, so it must be empty or start with a
   * comma, e.g. ", k = 5".
   */
  private final String parameters;

  @JsonCreator
  public RFunctionsFactory(String path, String preprocess_function, String apply_function,
      String parameters) {
    this.path = path;
    this.preprocess_function = preprocess_function;
    this.apply_function = apply_function;
    this.parameters = parameters;
  }

  static class RFunctionsPreprocessor extends Preprocessor {

    private static final long serialVersionUID = 2293062133154973110L;

    private final String path;
    private final String apply_function;
    /**
     * Fitted state returned by the preprocess R function, sent to the apply function as prep_mat.
     */
    private final double[][] matrixToApply;
    private final String parameters;

    public RFunctionsPreprocessor(String path, String apply_function, double[][] matrix,
        String parameters) {
      this.path = path;
      this.apply_function = apply_function;
      this.matrixToApply = matrix;
      this.parameters = parameters;
    }

    /**
     * Synchronized per instance, so one preprocessor never runs two transforms at once.
     */
    @Override
    public synchronized Dataset preprocess(Dataset data) {
      RConnection engine = null;
      try {
        engine = CountDown.get();

        // Rows are sent one at a time: the first becomes a one-row matrix and each later row is
        // rbind-ed below it, so a 3x2 array yields a 3x2 R matrix. An array with no rows fails at
        // index 0.
        double[][] data_matrix = data.getDataCopy();
        String data_name = "data";
        engine.assign(data_name, data_matrix[0]);
        engine.eval(data_name + " <- matrix( " + data_name + " ,nr=1)");
        for (int i = 1; i < data_matrix.length; i++) {
          engine.assign("temp", data_matrix[i]);
          engine.eval(data_name + " <- rbind(" + data_name + ",matrix(temp,nr=1))");
        }

        String apply_data_name = "prep_mat";
        engine.assign(apply_data_name, matrixToApply[0]);
        engine.eval(apply_data_name + " <- matrix( " + apply_data_name + " ,nr=1)");
        for (int i = 1; i < matrixToApply.length; i++) {
          engine.assign("temp", matrixToApply[i]);
          engine.eval(apply_data_name + " <- rbind(" + apply_data_name + ",matrix(temp,nr=1))");
        }

        // The script is sourced on every call, and then the apply function is invoked with data,
        // prep_mat and any extra parameters.
        engine.eval("source('" + path + "/" + apply_function + ".R')");
        REXP result = engine.eval(
            apply_function + "(" + data_name + ", " + apply_data_name + parameters + ")");
        // A null reply is treated as the function not matching the expected (data, prep_mat, ...)
        // signature.
        if (result == null) {
          throw new IllegalArgumentException(
              "The apply R function does not follow the correct prototype.");
        }
        double[][] n_data = result.asDoubleMatrix();
        // The result keeps the input's sample count, variable count, sample and variable metadata
        // and types, so the apply function must return a matrix of the same shape.
        DoubleDatasetBuilder builder = new DoubleDatasetBuilder(data.getNumSamples(),
            data.getNumVars());
        builder.setData(n_data);
        builder.setSampleMetaDatas(data.getSampleMetaData());
        builder.setVariableMetaDatas(data.getVariableMetaData());
        builder.setVariableTypes(data.asVariables());
        return builder.build();
      } catch (REngineException ex) {
        Logger.getLogger(RFunctionsFactory.class.getName()).log(Level.SEVERE, null, ex);
      } catch (REXPMismatchException ex) {
        Logger.getLogger(RFunctionsFactory.class.getName()).log(Level.SEVERE, null, ex);
      } finally {
        CountDown.unget(engine);
      }
      throw new IllegalStateException("The apply R function failed.");
    }

    @Override
    public synchronized Dataset postprocess(Dataset data) { return preprocess(data); }
    @Override
    public Dataset construct(Dataset data) {
      return data;
    }
  }

  @Override
  public synchronized Preprocessor create(Dataset data, Outcome outcome) {
    RConnection engine = null;
    try {
      engine = CountDown.get();
      double[][] data_matrix = data.getDataCopy();
      String data_name = "data";
      engine.assign(data_name, data_matrix[0]);
      engine.eval(data_name + " <- matrix( " + data_name + " ,nr=1)");
      for (int i = 1; i < data_matrix.length; i++) {
        engine.assign("temp", data_matrix[i]);
        engine.eval(data_name + " <- rbind(" + data_name + ",matrix(temp,nr=1))");
      }

      // One row per outcome metadata entry. Only the first row is filled for continuous and
      // categorical outcomes, while survival outcomes fill time and then event, so the matrix must
      // have two rows there.
      double[][] outcome_matrix = new double[outcome.getMetaDatas().length][outcome
          .getNumSamples()];
      if (outcome instanceof ContinuousOutcome) {
        outcome_matrix[0] = ((ContinuousOutcome) outcome).getData().getDataCopy();
      } else if (outcome instanceof CategoricalOutcome) {
        outcome_matrix[0] = ((CategoricalOutcome) outcome).getData().getDataCopy();
      } else if (outcome instanceof SurvivalOutcome) {
        outcome_matrix[0] = ((SurvivalOutcome) outcome).getTime().getDataCopy();
        outcome_matrix[1] = ((SurvivalOutcome) outcome).getEvent().getDataCopy();
      } else {
        throw new UnsupportedOperationException("This type of outcome is not supported.");
      }
      String outcome_name = "outcome";
      engine.assign(outcome_name, outcome_matrix[0]);
      engine.eval(outcome_name + " <- matrix( " + outcome_name + " ,nr=1)");
      for (int i = 1; i < outcome_matrix.length; i++) {
        engine.assign("temp", outcome_matrix[i]);
        engine.eval(outcome_name + " <- rbind(" + outcome_name + ",matrix(temp,nr=1))");
      }

      // Variables are bucketed by the first matching type in this order; BinaryVariable is tested
      // before CategoricalVariable, so a variable matching both counts as binary.
      List<Integer> binary = new LinkedList<>();
      List<Integer> categorical = new LinkedList<>();
      List<Integer> ordinal = new LinkedList<>();
      List<Integer> continuous = new LinkedList<>();
      for (int i = 0; i < data.getNumVars(); i++) {
        if (data.getVariable(i) instanceof BinaryVariable) {
          binary.add(i);
        } else if (data.getVariable(i) instanceof CategoricalVariable) {
          categorical.add(i);
        } else if (data.getVariable(i) instanceof OrdinalVariable) {
          ordinal.add(i);
        } else if (data.getVariable(i) instanceof ContinuousVariable) {
          continuous.add(i);
        } else {
          throw new UnsupportedOperationException(
              "This type of variable is not supported.");
        }
      }

      // The indices are 0-based Java positions, and the R function receives them as they are.
      engine.assign("binary", binary.stream().mapToInt(i -> i).toArray());
      engine.assign("categorical", categorical.stream().mapToInt(i -> i).toArray());
      engine.assign("ordinal", ordinal.stream().mapToInt(i -> i).toArray());
      engine.assign("continuous", continuous.stream().mapToInt(i -> i).toArray());

      // Turns backslash separators into forward slashes before the source path is built, and the
      // stored path keeps this form for the apply step.
      path = path.replace("\\", "/");
      engine.eval("source('" + path + "/" + preprocess_function + ".R')");
      // The fitted result is also bound in R to <preprocess_function>_func, while only the
      // returned matrix is kept in Java.
      String functionToPerform = preprocess_function + "_func";
      REXP res = engine.eval(functionToPerform + " = " + preprocess_function + "(" + data_name
          + "," + outcome_name + ", binary, categorical, ordinal, continuous" + parameters + ")");
      if (res == null) {
        throw new IllegalArgumentException(
            "The preprocess R function does not follow the correct prototype.");
      }
      // The returned matrix becomes the preprocessor's fitted state. A result that cannot be read
      // as a double matrix raises REXPMismatchException and ends in the IllegalStateException
      // below.
      return new RFunctionsPreprocessor(path, apply_function, res.asDoubleMatrix(), parameters);
    } catch (REngineException ex) {
      Logger.getLogger(RFunctionsFactory.class.getName()).log(Level.SEVERE, null, ex);
    } catch (REXPMismatchException ex) {
      Logger.getLogger(RFunctionsFactory.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      CountDown.unget(engine);
    }
    throw new IllegalStateException("The preprocess R function failed.");
  }

  @Override
  public PreprocessorParamsInfo info() {
    // Reports only a fixed type label, not the path, function names or parameters.
    return new PreprocessorParamsInfo(PrepId.RFUNCTIONS, ConfParams.builder().add("type", "R Function")
        .build());
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, so equal factories hash equally.
    int hash = 7;
    hash = 67 * hash + Objects.hashCode(this.path);
    hash = 67 * hash + Objects.hashCode(this.preprocess_function);
    hash = 67 * hash + Objects.hashCode(this.apply_function);
    hash = 67 * hash + Objects.hashCode(this.parameters);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RFunctionsFactory other = (RFunctionsFactory) obj;
    if (!Objects.equals(this.path, other.path)) {
      return false;
    }
    if (!Objects.equals(this.preprocess_function, other.preprocess_function)) {
      return false;
    }
    if (!Objects.equals(this.apply_function, other.apply_function)) {
      return false;
    }
    return Objects.equals(this.parameters, other.parameters);
  }

  @Override
  public String toString() {
    return "RFunctionsFactory{" + "path=" + path + ", preprocess_function=" + preprocess_function
        + ", apply_function=" + apply_function + ", parameters=" + parameters + '}';
  }

  @Override
  public int version() {
    // This factory has no version number, and every call throws IllegalArgumentException.
    throw new IllegalArgumentException("Cannot infer version for r functiosn");
  }
}
