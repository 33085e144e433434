/*
 * REngine backed by one Rserve connection, opened in the constructor, to which every call sends R
 * assignments or expressions. Inputs of at least 100,000 characters or matrix cells are moved in
 * pieces, and R code pastes or fills them back together. Library exceptions are printed and
 * replaced with a bare REngineException; eval instead throws a ScriptException naming the script.
 */
package com.fenrevel.library.external;

import java.util.LinkedList;
import java.util.Map;

import javax.script.ScriptException;

import org.rosuda.REngine.REXPInteger;
import org.rosuda.REngine.REXPLogical;
import org.rosuda.REngine.REXPMismatchException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

public class RserveRengine implements REngine {

    /**
     * Cell count at or above which matrices are sent or fetched one row per call instead of as one
     * block.
     */
    private static final int FLATTEN_THRESHOLD = 100_000;
    private static final int STRING_THRESHOLD = 100_000;
    private final RConnection connection;

    /**
     * Connects with RConnection's default host and port. A failure becomes an unchecked
     * RuntimeException, so construction never throws the checked RserveException.
     */
    public RserveRengine() {
        try {
            connection = new RConnection();
        } catch (RserveException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The number is bound as an R character string, e.g. 3 becomes "3", not as a numeric value.
     */
    @Override
    public void put(String var, int value) throws REngineException {
        put(var, String.valueOf(value));
    }

    @Override
    public void put(String var, double value) throws REngineException {
        put(var, String.valueOf(value));
    }

    @Override
    public void put(String var, String value) throws REngineException {
        try {
            if (value.length() < STRING_THRESHOLD) {
                connection.assign(var, value);
            } else {
                // Long strings are sent in chunks and concatenated on the R side
                int n = value.length() / STRING_THRESHOLD;
                connection.eval(String.format("%s <- \"\"", var));
                for (int i = 0; i < n; i++) {
                    connection.assign(
                            String.format("%sSubStr", var),
                            value.substring(i * STRING_THRESHOLD, (i + 1) * STRING_THRESHOLD));
                    connection.eval(
                            String.format("%s <- paste0(%s, %sSubStr)", var, var, var));
                }
                if (n * STRING_THRESHOLD < value.length()) {
                    connection.assign(
                            String.format("%sSubStr", var), value.substring(n * STRING_THRESHOLD));
                    connection.eval(
                            String.format("%s <- paste0(%s, %sSubStr)", var, var, var));
                }
                // Removes the helper variable "<var>SubStr" so only the target variable remains in
                // the R session.
                connection.eval(String.format("rm(%sSubStr)", var));
            }
        } catch (RserveException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public void put(String var, String[] value) throws REngineException {
        try {
            connection.assign(var, value);
        } catch (org.rosuda.REngine.REngineException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public void put(String var, double[] value) throws REngineException {
        try {
            connection.assign(var, value);
        } catch (org.rosuda.REngine.REngineException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    /**
     * Copies rows in row-major order, e.g. [[1,2,3],[4,5,6]] becomes [1,2,3,4,5,6]. The width
     * comes from row 0, so every row must have at least that many elements.
     */
    private static double[] flatten(double[][] values) {
        if (values.length == 0) {
            return new double[0];
        } else {
            int n = values.length;
            int m = values[0].length;
            double[] flat = new double[n * m];
            for (int i = 0; i < values.length; i++) {
                System.arraycopy(values[i], 0, flat, i * m, m);
            }
            return flat;
        }
    }

    @Override
    public void put(String var, double[][] data) throws REngineException {
        try {
            int nrows = data.length;
            // data needs at least one row here, since the column count is read from data[0].
            int ncols = data[0].length;
            if (nrows * ncols < FLATTEN_THRESHOLD) {
                // byrow=T rebuilds the row-major flat vector in its original layout. Both branches
                // leave the R variable "temp" set, replacing any earlier "temp".
                connection.assign("temp", flatten(data));
                connection.eval(var + " <- matrix(temp," + nrows + "," + ncols + ",byrow=T)");
            } else {
                // Large matrices are sent row by row
                connection.eval(var + " <- matrix(NA," + nrows + "," + ncols + ")");
                for (int i = 0; i < nrows; i++) {
                    connection.assign("temp", data[i]);
                    connection.eval(var + "[" + (i + 1) + ",] <- temp");
                }
            }
        } catch (org.rosuda.REngine.REngineException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public void eval(String script) throws ScriptException {
        try {
            connection.eval(script);
        } catch (RserveException e) {
            e.printStackTrace();
            throw new ScriptException("Error in script " + script);
        }
    }

    @Override
    public String loadString(String var) throws REngineException {
        try {
            return connection.eval(var).asString();
        } catch (RserveException | REXPMismatchException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public double[] loadVector(String var) throws REngineException {
        try {
            return connection.eval(var).asDoubles();
        } catch (RserveException | REXPMismatchException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public double[][] loadMatrix(String var) throws REngineException {
        try {
            // var must name an R matrix, whose dim() is an integer vector of rows then columns.
            int[] dim = ((REXPInteger) connection.eval("dim(" + var + ")")).asIntegers();
            double[][] matrix;
            if (dim[0] * dim[1] < FLATTEN_THRESHOLD) {
                matrix = connection.eval(var).asDoubleMatrix();
            } else {
                // Large matrices are fetched row by row
                matrix = new double[dim[0]][];
                for (int i = 0; i < dim[0]; i++) {
                    // Each row is fetched by evaluating an R row slice such as "m[3,]", which
                    // loadVector reads as doubles.
                    matrix[i] = loadVector(var + "[" + (i + 1) + ",]");
                }
            }
            return matrix;
        } catch (RserveException | REXPMismatchException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public Object get(String var) throws REngineException {
        try {
            return connection.eval(var);
        } catch (RserveException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }

    @Override
    public LinkedList<Integer>[] extractSignatures(String var, Map<Integer, Integer> variableMap)
            throws REngineException {
        try {
            // A flat logical vector holding one block of flags per signature. Each block has one
            // flag per feature, so its length is the number of signatures times
            // variableMap.size().
            boolean[] lv = ((REXPLogical) connection.eval(var)).isTRUE();
            int nfeatures = variableMap.size();
            int nelems = lv.length;
            int nsigs = nelems / nfeatures;
            LinkedList<Integer>[] signatures = new LinkedList[nsigs];
            for (int i = 0; i < signatures.length; i++) {
                signatures[i] = new LinkedList<>();
            }
            for (int cnt = 0; cnt < nelems; cnt++) {
                // For example, with 3 features, element 4 belongs to signature 1, feature 1. A
                // true flag adds variableMap.get(feature) to that signature unless it is already
                // present.
                int sig_no = cnt / nfeatures;
                int feat = cnt % nfeatures;
                if (lv[cnt] && !signatures[sig_no].contains(variableMap.get(feat))) {
                    signatures[sig_no].add(variableMap.get(feat));
                }
            }
            return signatures;
        } catch (RserveException e) {
            e.printStackTrace();
            throw new REngineException();
        }
    }
}
