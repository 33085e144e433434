/*
 * Walks a vector through its iterator and writes into a new array of the same size. The array
 * holds a NaN mask, standardized values, or values with NaN replaced.
 */
package gr.solnomex.lib.datavec.vector;

public class VectorDataUtils {
    public static boolean[] nanPositions(VectorData v) {
        boolean[] dat = new boolean[v.size()];
        int i = 0;
        for (double val : v) {
            if(Double.isNaN(val)) {
                dat[i] = true;
            }
            i++;
        }
        return dat;
    }

    public static double[] normalizeVector(VectorData v, double mean, double std) {
        double[] ret = new double[v.size()];
        int i = 0;
        for(double val : v) {
            // Computes (val - mean) / std, so val 5, mean 3 and std 2 give 1.0. A std of 0 gives
            // infinities, or NaN where val equals mean.
            ret[i++] = (val - mean) / std;
        }
        return ret;
    }

    public static double[] replaceNans(VectorData v, double replacement) {
        double[] ret = new double[v.size()];
        int i = 0;
        for (double val : v) {
            ret[i++] = Double.isNaN(val) ? replacement : val;
        }
        return ret;
    }
}
