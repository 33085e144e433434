/*
 * Wraps an R function, defined in a script under a configured directory, as a preprocessing step
 * run over an Rserve connection. create copies the training data and the outcome into R as
 * matrices built row by row. It also passes the column indexes of each variable type, sources the
 * script and calls the named function with all of these plus the extra parameter text. It then
 * serializes the returned R function. The nested preprocessor keeps those bytes and, on each
 * preprocess or postprocess call, sends the new data to R, unserializes the function, applies it
 * and rebuilds a dataset with the input's metadata and variable types. Both create and
 * preprocess borrow a connection from CountDown and hand it back with CountDown.unget when they
 * end, by return or by exception.
 */
package com.fenrevel.library.preprocessing;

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

/**
 * Applies a user-supplied R function, loaded from a script, to the data.
 */
@Deprecated
public class NestedRFunctionFactory extends PreprocessorFactory {

    private static final long serialVersionUID = 1564617064755840783L;
    /**
     * Directory of the script. It is not final because create replaces backslashes with forward
     * slashes in it, which also changes the value that equals, hashCode and toString see
     * afterwards.
     */
    private String path;
    /**
     * Used as the script file name (function_name + ".R"), as the R function called inside it,
     * and, with "_func" appended, as the R variable that holds the call's result.
     */
    private final String function_name;
    /**
     * Raw R argument text appended after the continuous argument with no comma inserted, so a
     * non-empty value has to begin with one, e.g. ", k=3".
     */
    private final String parameters;

    public NestedRFunctionFactory(String path, String function_name, String parameters) {
        this.path = path;
        this.function_name = function_name;
        this.parameters = parameters;
    }

    /**
     * Holds the serialized R function produced by create and applies it, under the name myfunc, to
     * each dataset it is given.
     */
    static class NestedRFunctionPreprocessor extends Preprocessor {

        private static final long serialVersionUID = 7916256986724843240L;
        private final REXP function;

        private NestedRFunctionPreprocessor(REXP function) {
            this.function = function;
        }

        /**
         * The lock is per preprocessor instance; within a call the R names myfunc, data and temp
         * are overwritten on the borrowed connection.
         */
        @Override
        public synchronized Dataset preprocess(Dataset data) {
            RConnection engine = null;
            try {
                engine = CountDown.get();

                // Assigned and unserialized on every call so the eval below can call the stored
                // function by name on whatever connection was borrowed.
                engine.assign("myfunc", function);
                engine.voidEval("myfunc <- unserialize(myfunc)");

                double[][] data_matrix = data.getDataCopy();
                String nameToAssignOn = "data";

                // Row 0 is read unconditionally, so the dataset needs at least one sample; it
                // becomes a one-row matrix that the loop below grows.
                engine.assign(nameToAssignOn, data_matrix[0]);

                engine.eval(nameToAssignOn + " <- matrix( " + nameToAssignOn + " ,nr=1)");

                // Appends one sample per iteration with rbind. For 3 samples of m variables, data
                // goes from 1×m to 2×m to 3×m, matching the Java row layout.
                for (int i = 1; i < data_matrix.length; i++) {
                    engine.assign("temp", data_matrix[i]);
                    engine.eval(nameToAssignOn + " <- rbind(" + nameToAssignOn + ",matrix(temp,nr=1))");
                }

                REXP result = engine.eval("myfunc(" + nameToAssignOn + ")");

                if (result == null) {
                    throw new RuntimeException("Something went wrong with the nested R function.");
                }

                // Converts the R result into Java rows; a result that is not a numeric matrix
                // raises REXPMismatchException, which is caught below.
                double[][] n_data = result.asDoubleMatrix();

                // Sized from the input's sample and variable counts and given the input's metadata
                // and variable types, so the R function's output must keep the n×m shape.
                DoubleDatasetBuilder builder = new DoubleDatasetBuilder(data.getNumSamples(), data.getNumVars());
                builder.setData(n_data);
                builder.setSampleMetaDatas(data.getSampleMetaData());
                builder.setVariableMetaDatas(data.getVariableMetaData());
                builder.setVariableTypes(data.asVariables());

                return builder.build();

            } catch (REngineException ex) {
                // Both R failures are logged at SEVERE, and the caller gets an exception after
                // the connection is returned.
                Logger.getLogger(NestedRFunctionFactory.class.getName()).log(Level.SEVERE, null, ex);
            } catch (REXPMismatchException ex) {
                Logger.getLogger(NestedRFunctionFactory.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                CountDown.unget(engine);
            }

            throw new IllegalStateException("Something went wrong with the nested R function.");

        }

        /**
         * Unseen data goes through exactly the same R transformation as training data.
         */
        @Override
        public Dataset postprocess(Dataset data) {
            return preprocess(data);
        }

        @Override
        public Dataset construct(Dataset data) {
            return data;
        }
    }

    /**
     * Synchronized on the factory, so two create calls on the same instance do not interleave
     * their R assignments.
     */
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

            // Has one row per outcome metadata entry and one column per sample. Continuous and
            // categorical outcomes fill row 0; a survival outcome fills time in row 0 and event in
            // row 1.
            double[][] outcome_matrix = new double[outcome.getMetaDatas().length][outcome.getNumSamples()];

            if (outcome instanceof ContinuousOutcome) {
                outcome_matrix[0] = ((ContinuousOutcome) outcome).getData().getDataCopy();
            } else if (outcome instanceof CategoricalOutcome) {
                outcome_matrix[0] = ((CategoricalOutcome) outcome).getData().getDataCopy();
            } else if (outcome instanceof SurvivalOutcome) {
                outcome_matrix[0] = ((SurvivalOutcome) outcome).getTime().getDataCopy();
                outcome_matrix[1] = ((SurvivalOutcome) outcome).getEvent().getDataCopy();
            } else {
                // no existing type
                throw new UnsupportedOperationException("This type of outcome is not supported.");
            }

            String outcome_name = "outcome";

            // Built like the data matrix. A survival outcome of n samples ends up as a 2×n matrix
            // in R, and a single-row outcome stays 1×n.
            engine.assign(outcome_name, outcome_matrix[0]);

            engine.eval(outcome_name + " <- matrix( " + outcome_name + " ,nr=1)");

            for (int i = 1; i < outcome_matrix.length; i++) {
                engine.assign("temp", outcome_matrix[i]);
                engine.eval(outcome_name + " <- rbind(" + outcome_name + ",matrix(temp,nr=1))");
            }

            // Zero-based variable indexes are grouped by type. The instanceof checks run in order,
            // so a variable matching more than one type goes to the first matching list, and an
            // unknown type aborts create.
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
                    throw new UnsupportedOperationException("This type of variable is not supported.");
                }
            }

            // Sent as R integer vectors of Java indexes, which stay zero-based even though R
            // numbers columns from 1.
            engine.assign("binary", binary.stream().mapToInt(index -> index).toArray());
            engine.assign("categorical", categorical.stream().mapToInt(index -> index).toArray());
            engine.assign("ordinal", ordinal.stream().mapToInt(index -> index).toArray());
            engine.assign("continuous", continuous.stream().mapToInt(index -> index).toArray());

            path = path.replace("\\", "/");

            // With path "C:\scripts" and function_name "scale", this evaluates
            // source('C:/scripts/scale.R').
            engine.eval("source('" + path + "/" + function_name + ".R')");

            String functionToPerform = function_name + "_func";

            // Continuing the example with parameters ", k=3", R runs scale_func =
            // scale(data,outcome, binary, categorical, ordinal, continuous , k=3).
            engine.voidEval(functionToPerform + " = " + function_name + "(" + data_name + "," + outcome_name + ", binary, categorical, ordinal, continuous " + parameters + ")");

            // The function stored in the _func variable, serialized to raw bytes that Rserve
            // carries, is what the preprocessor keeps. A null result is reported as a wrong
            // function prototype.
            REXP res = engine.eval("serialize(" + functionToPerform + ", NULL)");

            if (res == null) {
                throw new IllegalArgumentException("The R function does not follow the correct prototype.");
            }

            return new NestedRFunctionPreprocessor(res);

        } catch (REngineException ex) {
            // Only REngineException is caught here. The UnsupportedOperationException and
            // IllegalArgumentException thrown above propagate to the caller.
            Logger.getLogger(NestedRFunctionFactory.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            CountDown.unget(engine);
        }

        throw new IllegalStateException("The R function failed.");
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.NESTED_RFUNCTION, ConfParams.builder()
            .add("type", "Nested R Function").build());
    }

    /**
     * Combines the same three fields that equals compares, so equal factories hash alike.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.path);
        hash = 11 * hash + Objects.hashCode(this.function_name);
        hash = 11 * hash + Objects.hashCode(this.parameters);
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
        final NestedRFunctionFactory other = (NestedRFunctionFactory) obj;
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.function_name, other.function_name)) {
            return false;
        }
        return Objects.equals(this.parameters, other.parameters);
    }

    @Override
    public String toString() {
        return "NestedRFunctionFactory{"
            + "path=" + path
            + ", function_name=" + function_name
            + ", parameters=" + parameters + '}';
    }



    /**
     * Always throws, so any chain that includes this factory also throws when asked for its
     * version.
     */
    @Override
    public int version() {
        throw new IllegalArgumentException("Cannot infer version for r functiosn");
    }
}
