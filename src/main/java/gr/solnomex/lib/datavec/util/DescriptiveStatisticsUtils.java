/*
 * Static descriptive statistics over double and string arrays: means, sample deviations, extremes,
 * correlation, counts, log-sum-exp, scaling, medians, entropy, binning and histograms. The
 * nan-prefixed methods and the double missing-value counter skip every non-finite value, both NaN
 * and infinities. The plain versions use every element, so a single NaN there spreads into the
 * result. String entries are judged missing or numeric through NumericalUtils.
 */
package gr.solnomex.lib.datavec.util;

import com.fenrevel.lib.array.utils.NumericalUtils;

import gr.solnomex.jaddatamaker.util.LinearAlgebraUtils;
import gr.solnomex.lib.datavec.variable.Variable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.math3.util.FastMath;

public final class DescriptiveStatisticsUtils {
    private DescriptiveStatisticsUtils(){}

    /**
     * Divides by the count of finite values only, e.g. [1, NaN, 3] gives 2; with no finite values
     * the result is 0/0, which is NaN.
     */
    public static double nanmean(double[] data)
    {
        double mean = 0;
        int div = 0;
        for (double datum : data) {
            if (Double.isFinite(datum)) {
                mean += datum;
                div++;
            }
        }
        mean /= div;
        return mean;
    }

    /**
     * An empty array gives 0/0, which is NaN.
     */
    public static double mean(double[] data)
    {
        double mean = 0;
        for (double datum : data) {
            mean += datum;
        }
        mean /= data.length;
        return mean;
    }

    /**
     * Averages only the elements at idx, and a repeated index counts again.
     */
    public static double mean(double[] data, int[] idx)
    {
        double mean = 0;
        for(int i : idx) {
            mean += data[i];
        }
        mean /= idx.length;
        return mean;
    }

    public static double std(double[] data)
    {
        // Because both the mean and the deviations use every element, a NaN anywhere makes the
        // result NaN.
        return std(data, mean(data));
    }

    /**
     * Sample deviation over the finite values around the given mean, with n-1 in the denominator
     * where n counts finite values. For example, [1, NaN, 3] with mean 2 gives sqrt(2/1), about
     * 1.414.
     */
    public static double nanstd(double[] data, double mean)
    {
        double std = 0.0;
        double div = 0;
        for (double datum : data) {
            if (Double.isFinite(datum)) {
                std += (datum - mean) * (datum - mean);
                div++;
            }
        }
        return Math.sqrt(std / (div - 1));
    }

    /**
     * Sample deviation with n-1 in the denominator around the supplied mean, e.g. [2, 4, 6] with
     * mean 4 gives sqrt(8/2) = 2. A single element gives 0/0, which is NaN.
     */
    public static double std(double[] data, double mean)
    {
        double std = 0.0;

        for (double datum : data) {
            std += (datum - mean) * (datum - mean);
        }

        return Math.sqrt(std / (data.length - 1));
    }

    public static double min(double[] data)
    {
        // Starts at the largest finite double, so an empty array returns Double.MAX_VALUE; a NaN
        // never compares less and is passed over.
        double m = Double.MAX_VALUE;

        for (double datum : data) {
            m = (datum < m) ? datum : m;
        }

        return m;
    }

    public static int min(int[] data)
    {
        // Empty input returns Integer.MAX_VALUE.
        int m = Integer.MAX_VALUE;

        for (int datum: data) {
            m = (datum < m) ? datum : m;
        }

        return m;
    }

    public static double max(double[] data)
    {
        // Starts at the most negative finite double, so an empty array returns -Double.MAX_VALUE;
        // a NaN fails the comparison and is passed over.
        double m = -Double.MAX_VALUE;

        for (double datum : data) {
            m = (datum > m) ? datum : m;
        }

        return m;
    }

    public static int max(int[] data)
    {
        // Empty input returns Integer.MIN_VALUE.
        int m = Integer.MIN_VALUE;

        for (int datum : data) {
            m = (datum > m) ? datum : m;
        }

        return m;
    }

    public static int countMissingValues(String[] data) {
        return (int) Stream.of(data).filter(NumericalUtils::isNaN).count();
    }

    /**
     * Infinities count as missing here, as well as NaN.
     */
    public static int countMissingValues(double[] data) {
        return (int) Arrays.stream(data).filter(d -> !Double.isFinite(d)).count();
    }

    /**
     * Each column is averaged over its own finite entries, so a column with none gets NaN. The
     * column count comes from the first row, so data needs at least one row.
     */
    public static double[] nanmean(double[][] data)
    {
        int nvars = data[0].length;
        double[] means = new double[nvars];
        double[] div = new double[nvars];
        for (double[] datum : data) {
            for (int n = 0; n < nvars; n++) {
                if (Double.isFinite(datum[n])) {
                    means[n] += datum[n];
                    div[n] += 1;
                }
            }
        }

        for (int n = 0; n < nvars; n++) {
            means[n] /= div[n];
        }

        return means;
    }

    /**
     * Every value counts here. data must be non-empty, and each row must be at least as long as
     * the first.
     */
    public static double[] mean(double[][] data)
    {
        final int nsamples = data.length;
        final int nvars = data[0].length;

        double[] means = new double[nvars];

        for (double[] datum : data) {
            for (int n = 0; n < nvars; n++) {
                means[n] += datum[n];
            }
        }

        for (int n = 0; n < nvars; n++) {
            means[n] /= nsamples;
        }

        return means;
    }

    public static double[] std(double[][] data)
    {
        return std(data, mean(data));
    }

    /*
     * No NaN checks
     */
    public static double[] std(double[][] data, double[] means)
    {
        // Divides each column's squared deviations by nsamples-1, so a single row gives NaN in
        // every column.
        final int nsamples = data.length;
        final int nvars = data[0].length;

        double[] stds = new double[nvars];

        for (double[] datum : data) {
            for (int n = 0; n < nvars; n++) {
                stds[n] += (datum[n] - means[n]) * (datum[n] - means[n]);
            }
        }

        for (int n = 0; n < nvars; n++) {
            stds[n] = Math.sqrt(stds[n] / (nsamples - 1));
        }

        return stds;
    }

    /*
     * Assume neither array has NaNs, you must have checked first otherwise
     */
    public static double corr(double[] a, double[] b)
    {
        // Pearson correlation: the sum of centred products divided by (n-1)·s1·s2. For example,
        // a=[1,2,3] and b=[2,4,6] give 4/(2·1·2) = 1. b must be at least as long as a, and a
        // constant array gives 0/0, which is NaN.
        double corr = 0.0;
        double m1 = mean(a);
        double m2 = mean(b);

        double s1 = std(a);
        double s2 = std(b);

        for (int i = 0; i < a.length; i++) {
            corr += ((a[i] - m1) * (b[i] - m2));
        }

        corr = corr / ((a.length - 1)*s1*s2);

        return corr;
    }

    /*
     * a&b: Zero mean, norm=1
     */
    public static double corrNormalized(double[] a, double[] b)
    {
        // No centring or scaling happens here; the dot product over a's length is simply divided
        // by n-1.
        double corr = 0.0;

        for (int i = 0; i < a.length; i++) {
            corr += (a[i] * b[i]);
        }

        corr = corr / ((double)a.length - 1.0);

        return corr;
    }

    /*
     * Counts of categorical values
     */
    public static int[] counts(double[] x, int numvalues) {
        // Each value is truncated to an int and used as an index, so it must lie in [0,
        // numvalues). For example, [0, 2, 2] with 3 values gives [1, 0, 2].
        int[] d = new int[numvalues];
        for (double v : x) d[(int) v]++;
        return d;
    }

    /**
     * Keys appear in first-seen order, and missing entries get no key at all.
     */
    public static Map<String, MutableInt> countPresentValues(String[] x) {
        LinkedHashMap<String, MutableInt> counters = new LinkedHashMap<>();

        for (String s : x) {
            if (!NumericalUtils.isNaN(s)) {
                counters.computeIfAbsent(s, k -> new MutableInt(0)).increment();
            }
        }

        return counters;
    }

    /**
     * Maps each distinct value to the index where it first appears, e.g. [5, 3, 5] gives {5:0,
     * 3:1}. Boxed Double equality makes all NaNs a single key.
     */
    public static LinkedHashMap<Double, Integer> unique(double[] x) {
        LinkedHashMap<Double, Integer> ret = new LinkedHashMap<>();
        for(int i=0; i<x.length; i++) {
            if (!ret.containsKey(x[i]))
                ret.put(x[i], i);
        }
        return ret;
    }

    /**
     * Boxed equality again: all NaNs count as one value, while 0.0 and -0.0 count as two.
     */
    public static int countDistinct(double[] values) {
        HashSet<Double> set = new HashSet<>();
        for(double d : values)
            set.add(d);
        return set.size();
    }

    public static int countNumeric(String[] values) {
        return (int) Arrays.stream(values).filter(NumericalUtils::isNumeric).count();
    }

    /**
     * Returns the set of distinct strings itself; its size gives the count.
     */
    public static HashSet<String> ndistinct(String[] values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Like counts, but only over the positions in idx; each value must still lie in [0,
     * numvalues).
     */
    public static int[] countPresentValues(double[] x, int numvalues, int[] idx) {
        int[] d = new int[numvalues];
        for(int i : idx) {
            d[(int) x[i]]++;
        }
        return d;
    }

    /**
     * Returns log(1+e^x). Above 30 it returns x itself, because e^x then dwarfs the 1, e.g. x=40
     * gives 40.
     */
    public static double logSumExp(double x) {
        return x <= 30.0 ? Math.log(1.0 + FastMath.exp(x)) : x;
    }

    /**
     * Returns log(1 + Σe^v), the same implicit extra zero term as the scalar form. m + log n
     * bounds log Σe^v. While that bound is at most 30 the sum is taken directly; otherwise the
     * terms are shifted by m to avoid overflow and the 1 is dropped. For example, [0, 0] gives log
     * 3, about 1.099.
     */
    public static double logSumExp(double[] x) {
        double m,
                ub,
                logsum = 0.0;

        m = max(x);

        ub = m + Math.log(x.length);

        if (ub <= 30.0) {
            for (double v : x) {
                logsum += FastMath.exp(v);
            }

            logsum = Math.log(1.0 + logsum);
        } else {
            for (double v : x) {
                logsum += FastMath.exp(v - m);
            }

            logsum = m + Math.log(logsum);
        }
        return logsum;
    }

    /**
     * Divides each element by the total from LinearAlgebraUtils.sum, e.g. [1, 3] gives [0.25,
     * 0.75]. With copy false the input is changed in place and returned. A zero total yields NaN
     * or infinities.
     */
    public static double[] scaleProbabilities(double[] x, boolean copy) {
        final double s = LinearAlgebraUtils.sum(x);
        final double[] result;
        if(copy)
            result = Arrays.copyOf(x, x.length);
        else result = x;

        for (int i=0; i < result.length; i++)
            result[i] /= s;

        return result;
    }

    /**
     * Sorts a copy, so the input is untouched. Odd lengths take the middle element and even
     * lengths average the two middle ones, e.g. [4, 1, 3, 2] gives 2.5.
     */
    public static double median(double[] x) {
        if (x.length == 0) {
            return Double.NaN;
        }

        double[] y = new double[x.length];

        System.arraycopy(x, 0, y, 0, x.length);

        Arrays.sort(y);

        int n = y.length;

        double median;

        if (n % 2 == 1)
            median = y[n / 2];
        else
            median = (y[n / 2] + y[n / 2 - 1]) / 2.0;

        return median;
    }

    /**
     * Be Careful!! Does not account for NaNs.
     * If you must deal with NaNs, skip the missing values first.
     */
    public static double medianAbsoluteDeviation(double[] x) {
        // Median of the absolute distances from the median, with no scaling constant. For example,
        // [1, 2, 3, 4, 100] has median 3, deviations [2, 1, 0, 1, 97] and result 1.
        if (x.length == 0) {
            return Double.NaN;
        }

        int n = x.length;

        // Median
        double median = median(x);

        // Absolute Deviations
        double[] y = new double[n];

        for (int i = 0; i < n; i++) {
            y[i] = Math.abs(x[i] - median);
        }

        return median(y);
    }

    /**
     * NOTE: To use this method there is the
     * assumption that the array values sums to 1..
     */
    public static double entropy(double[] x) {
        // Base-2 entropy, since FastMath.log(2, p) is log base 2 of p, e.g. [0.5, 0.5] gives 1. An
        // entry of exactly 0 contributes 0·-∞, which is NaN.
        double ret = 0.0;
        for (double p : x) {
            ret += (p * FastMath.log(2.0, p));
        }
        return -ret;
    }

    /**
     * Equal-width binning of the values
     * between their minimum and maximum.
     *
     * @param n Number of bins
     * @return bin index of each value
     */
    public static double[] discretizeEqualBins(double[] x, int n) {
        int i, idx;
        double mn, mx;
        // The edges are n+1 evenly spaced points from min to max, and a binary search places each
        // value. An exact match at edge k gives k, with the minimum forced into bin 1; a value
        // strictly between edges k-1 and k gives k. Results therefore run from 1 to n, e.g. x=[0,
        // 5, 7, 10] with n=2 has edges [0, 5, 10] and gives 1, 1, 2, 2.
        double[] result = new double[x.length];
        double[] bins = new double[n + 1];

        mn = min(x);
        mx = max(x);

        // MIN
        bins[0] = mn;
        // MAX
        bins[n] = mx;

        for (i = 1; i < n; i++) {
            bins[i] = mn + (i * (mx - mn)) / n;
        }

        for (i = 0; i < x.length; i++) {
            idx = Arrays.binarySearch(bins, x[i]);

            if (idx == 0) {
                // Edge Case
                result[i] = 1;
            } else if (idx > 0) {
                result[i] = idx;
            } else {
                result[i] = -(idx + 1);
            }
        }

        return result;
    }

    public static double[][] hist(double[] x, double min, double max, int nbins) {
        // Each row holds a bin's lower edge and its count, with width (max-min)/nbins. Values
        // below min go to the first bin and those at or above max to the last. For example, with
        // min 0, max 10 and 5 bins, both 10 and 12 land in bin 4. A NaN casts to 0 and is counted
        // in the first bin.
        double[][] result = new double[nbins][2];
        double binSize = (max - min) / nbins;
        for(int i=0; i<result.length; i++)
            result[i][0] = min + i*binSize;
        for(double d : x) {
            int bin = (int) ((d - min) / binSize);
            if (bin < 0) {
                bin = 0;
            }
            else if (bin>=nbins) {
                bin = nbins-1;
            }
            result[bin][1] += 1;
        }
        return result;
    }

    public static double[][] hist(double[] x, double min, double max) {
        // Same as the fixed-bin form, but with ceil(√n) bins, e.g. 10 values give 4 bins. An empty
        // x gives zero bins and an empty result.
        int nbins = (int) Math.ceil(Math.sqrt(x.length));
        double[][] result = new double[nbins][2];
        double binSize = (max - min) / nbins;
        for(int i=0; i<result.length; i++)
            result[i][0] = min + i*binSize;
        for(double d : x) {
            int bin = (int) ((d - min) / binSize);
            if (bin < 0) {
                bin = 0;
            }
            else if (bin>=nbins) {
                bin = nbins-1;
            }
            result[bin][1] += 1;
        }
        return result;
    }

    /**
     * Every value must equal 0.0 or 1.0, so an empty array counts as binary and any NaN makes it
     * not binary.
     */
    public static boolean isBinary(double[] data) {
        for(double d : data)
            if(!(d == 0.0 || d == 1.0)) return false;
        return true;
    }

    /**
     * Each string is converted through NumericalUtils.asNumeric, then judged as above.
     */
    public static boolean isBinary(String[] data) {
        return isBinary(Arrays.stream(data).mapToDouble(NumericalUtils::asNumeric).toArray());
    }

    /**
     * The distinct values in first-seen order, with the count of the most frequent one and its
     * position among them (the first such value on ties; NaNs count as one value).
     */
    public record UniqueValDescr(double[] uniqueVals, int maxCnt, int maxInd) {
    }

    public static UniqueValDescr describeUniqueVals(double[] x) {
        LinkedHashMap<Double, Integer> counts = new LinkedHashMap<>();
        for (double d : x) {
            counts.merge(d, 1, Integer::sum);
        }
        double[] uniqueVals = new double[counts.size()];
        int maxCnt = 0, maxInd = 0, i = 0;
        for (Map.Entry<Double, Integer> e : counts.entrySet()) {
            uniqueVals[i] = e.getKey();
            if (e.getValue() > maxCnt) {
                maxCnt = e.getValue();
                maxInd = i;
            }
            i++;
        }
        return new UniqueValDescr(uniqueVals, maxCnt, maxInd);
    }

    /**
     * One histogram row per distinct present value, in ascending order: the value and its count.
     */
    public static double[][] createCategoricalLikeHist(double[] x) {
        TreeMap<Double, Integer> counts = new TreeMap<>();
        for (double d : x) {
            if (!Double.isNaN(d)) counts.merge(d, 1, Integer::sum);
        }
        return counts.entrySet().stream().map(e -> new double[]{e.getKey(), e.getValue()}).toArray(double[][]::new);
    }

    /**
     * The share of each class code of the variable's value map among its present values.
     */
    public static double[] probabilityMassFunction(Variable v) {
        double[] present = Arrays.stream(v.getDataRef()).filter(d -> !Double.isNaN(d)).toArray();
        double[] result = new double[v.getMetaData().getValueMap().getNumValues()];
        for (double d : present) {
            result[(int) d] += 1.0 / present.length;
        }
        return result;
    }

    public static double nanmean(Variable v) {
        return nanmean(v.getDataRef());
    }

    public static double mean(Variable v) {
        return mean(v.getDataRef());
    }

    public static double std(Variable v, double mean) {
        return std(v.getDataRef(), mean);
    }

    /**
     * The most frequent present value of the variable, the smallest one on ties; NaN when none is
     * present.
     */
    public static double nanmode(Variable v) {
        TreeMap<Double, Integer> counts = new TreeMap<>();
        for (double d : v.getData()) {
            if (!Double.isNaN(d)) counts.merge(d, 1, Integer::sum);
        }
        double mode = Double.NaN;
        int best = 0;
        for (Map.Entry<Double, Integer> e : counts.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                mode = e.getKey();
            }
        }
        return mode;
    }
}
