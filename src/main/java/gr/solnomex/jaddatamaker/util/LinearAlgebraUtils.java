/*
 * Small numeric helpers that sum an array and test whether an array, a matrix column or a matrix
 * row holds one repeated value. A holder pairs signal rows with their explained variance.
 */
package gr.solnomex.jaddatamaker.util;

public final class LinearAlgebraUtils {

    private LinearAlgebraUtils() {
    }

    /**
     * Keeps the arrays it is given without copying, so later changes by the caller show through
     * the getters.
     */
    @SuppressWarnings("unused")
    public static class PCAResult {

        private final double [][] signals;
        private final double [] variance;

        public PCAResult(double[][] signals, double[] variance) {
            this.signals = signals;
            this.variance = variance;
        }

        public double[][] getSignals() {
            return signals;
        }

        public double[] getExplainedVariance() {
            return variance;
        }
    }

    public static double sum(double[] data) {
        double s = 0;
        for (double d : data) {
            s += d;
        }
        return s;
    }

    public static boolean isConstant(double[] array) {
        if (array.length == 0) {
            return true;
        }
        double val = array[0];
        for (int i = 1 ; i < array.length ; i++) {
            // The test uses !=, so any NaN makes the array non-constant, while 0.0 and -0.0 count
            // as equal.
            if (val != array[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isConstantColumn(double[][] array, int col) {
        if (array.length == 0) {
            return true;
        }
        // Every row must have an entry at col, else ArrayIndexOutOfBoundsException is thrown.
        double val = array[0][col];
        for (int i = 1 ; i < array.length ; i++) {
            if (val != array[i][col]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isConstantRow(double[][] array, int row) {
        if (array.length == 0) {
            return true;
        }
        double val = array[row][0];
        for (int i = 1 ; i < array[row].length ; i++) {
            if (val != array[row][i]) {
                return false;
            }
        }
        return true;
    }
}
