/*
 * Matrix helpers over row-major double arrays.
 */
package com.fenrevel.library.math;

public final class MatrixUtils {
    private MatrixUtils() {
    }

    /**
     * An empty matrix gives an empty array; a row shorter than column + 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static double[] pickColumn(double[][] data, int column) {
        double[] result = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[i][column];
        }
        return result;
    }
}
