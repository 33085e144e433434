/*
 * Stand-in: libsvm's prediction calls as the project's models make them. A sample comes as a
 * dense double[] and is handed to libsvm.svm (tw.edu.ntu.csie:libsvm) as nodes indexed from 1.
 * The sigmoid and the pairwise coupling that libsvm keeps private are computed here: Platt's
 * sigmoid 1 / (1 + exp(A f + B)), and the class probabilities p that minimise
 * sum_i sum_{j != i} (r_ji p_i - r_ij p_j)^2 with sum p = 1, solved as one linear system.
 */
package libsvm.util;

import libsvm.svm_model;
import libsvm.svm_node;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;

public class svm {

    private static svm_node[] nodes(double[] x) {
        svm_node[] nodes = new svm_node[x.length];
        for (int i = 0; i < x.length; i++) {
            nodes[i] = new svm_node();
            nodes[i].index = i + 1;
            nodes[i].value = x[i];
        }
        return nodes;
    }

    public double svm_predict(svm_model m, double[] x) {
        return libsvm.svm.svm_predict(m, nodes(x));
    }

    public double svm_predict_values(svm_model m, double[] x, double[] decValues) {
        return libsvm.svm.svm_predict_values(m, nodes(x), decValues);
    }

    public double svm_predict_probability(svm_model m, double[] x, double[] probEstimates) {
        return libsvm.svm.svm_predict_probability(m, nodes(x), probEstimates);
    }

    public double sigmoid_predict(double decisionValue, double a, double b) {
        double fApB = decisionValue * a + b;
        // the two forms are equal; each keeps exp from overflowing on its side
        return fApB >= 0 ? Math.exp(-fApB) / (1.0 + Math.exp(-fApB)) : 1.0 / (1.0 + Math.exp(fApB));
    }

    public void multiclass_probability(int k, double[][] r, double[] p) {
        Array2DRowRealMatrix a = new Array2DRowRealMatrix(k + 1, k + 1);
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                if (j != i) {
                    a.addToEntry(i, i, r[j][i] * r[j][i]);
                    a.setEntry(i, j, -r[j][i] * r[i][j]);
                }
            }
            a.setEntry(i, k, 1.0);
            a.setEntry(k, i, 1.0);
        }
        RealVector rhs = new ArrayRealVector(k + 1);
        rhs.setEntry(k, 1.0);
        RealVector solution = new LUDecomposition(a).getSolver().solve(rhs);
        for (int i = 0; i < k; i++) {
            p[i] = solution.getEntry(i);
        }
    }
}
