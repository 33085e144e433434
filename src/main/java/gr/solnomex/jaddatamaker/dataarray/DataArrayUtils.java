/*
 * Static helpers for the dataset classes: per-feature statistics chosen by FeatureType, shape
 * checks, matrix transposition, and turning the rows of a matrix into a name-keyed map.
 * computeStatistics is what ColumnDataMap.generateAnnotations calls to refresh statistics. The
 * private histogram test decides which of two NumericStats forms it builds.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fenrevel.lib.array.utils.NumericalUtils;

import gr.solnomex.lib.datavec.stats.CategoricalStats;
import gr.solnomex.lib.datavec.stats.DataStats;
import gr.solnomex.lib.datavec.stats.NullStats;
import gr.solnomex.lib.datavec.stats.NumericStats;
import gr.solnomex.lib.datavec.util.DescriptiveStatisticsUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for functionality related to DataArray
 */
public final class DataArrayUtils
{

    /** This value controls up to how many distinct values
     * a NumericStats should be considered categorical-like and create a Histogram. **/
    private static final int MAX_DISTINCT_VALS = 20;

    private DataArrayUtils()
    {
    }

    public static DataStats computeStatistics(FeatureType t, String[] data)
    {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (t == null)
        {
            return NullStats.INSTANCE;
        }
        switch (t)
        {
            case CONTINUOUS:
            case TIME_TO_EVENT:
            {
                double[] doubleVals = Arrays.stream(data).mapToDouble(NumericalUtils::asNumeric).toArray();
                // The numeric count is taken from the original strings, separately from the
                // converted double array.
                int numericCounts = DescriptiveStatisticsUtils.countNumeric(data);
                // E.g. values 1, 2, 2, 3 are whole with 3 distinct values, so they get the
                // categorical-like histogram; a single 1.5 leads to plain NumericStats.
                if (shouldCreateCategoricalLikeHist(doubleVals))
                {
                    // NumericStats with a categorical-like histogram
                    return new NumericStats(doubleVals, numericCounts, DescriptiveStatisticsUtils.createCategoricalLikeHist(doubleVals));
                }
                return new NumericStats(doubleVals, numericCounts);
            }
            case CATEGORICAL:
            case ORDINAL:
            case EVENT:
                return new CategoricalStats(data);
            default:
                return NullStats.INSTANCE;
        }
    }

    /**
     * Makes sure that each sample contains nvars variables.
     */
    public static void validateData(List<String[]> array, int offset, int nvars)
    {
        for (int i = 0; i < array.size(); i++)
        {
            // offset leading entries are excluded, e.g. offset 1 with nvars 3 requires length 4;
            // the index in the message is the 0-based list position.
            if (array.get(i).length - offset != nvars)
            {
                throw new RuntimeException("Error: Sample at line " + i + " does not contain " + nvars + " variables, " + array.get(i).length);
            }
        }
    }

    /**
     * Transpose a matrix (represented as a 2d string array) of size firstDimension*secondDimension
     * to secondDimension*firstDimension size
     */
    public static String[][] transpose(String[][] data, int secondDimension)
    {
        int firstDimension = data.length;
        // With empty data the result is secondDimension rows of length zero.
        String[][] result = new String[secondDimension][firstDimension];
        for (int i = 0; i < firstDimension; i++)
        {
            // Rows are checked as they are reached, so a ragged row throws after earlier rows were
            // already copied.
            if (data[i].length != secondDimension)
            {
                throw new IllegalArgumentException("Dimension mismatch at " + i);
            }
            for (int j = 0; j < secondDimension; j++)
            {
                result[j][i] = data[i][j];
            }
        }
        return result;
    }

    public static HashMap<String, String[]> array2map(String[][] data, String[] headers)
    {
        return array2map(data, Arrays.asList(headers));
    }

    public static HashMap<String, String[]> array2map(String[][] data, List<String> headers)
    {
        HashMap<String, String[]> map = new HashMap<>();
        for (int i = 0; i < data.length; i++)
        {
            // Row i is keyed by headers.get(i); headers needs at least data.length entries, and a
            // repeated header keeps only its last row.
            map.put(headers.get(i), data[i]);
        }
        return map;
    }

    /**
     * <p>Return true if a NumericStats object should be considered categorical, meaning we have
     * to create a categorical-like histogram.</p>
     *
     * @return true if all values are integers with at most {@link #MAX_DISTINCT_VALS} distinct values
     */
    private static boolean shouldCreateCategoricalLikeHist(double[] x)
    {
        Set<Integer> distinctVals = new HashSet<>();
        for (double v : x)
        {
            // A value outside int range saturates when cast, e.g. 3e9 becomes 2147483647, so the
            // comparison fails and false is returned.
            int intVal = (int) v;
            if (v != intVal)
            {
                return false;
            }
            distinctVals.add(intVal);
            // Stops as soon as the 21st distinct value appears.
            if (distinctVals.size() > MAX_DISTINCT_VALS)
            {
                return false;
            }
        }
        // An empty array also counts as categorical-like.
        return true;
    }
}
