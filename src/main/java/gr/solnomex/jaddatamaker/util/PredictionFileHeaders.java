/*
 * Builds and recognizes the header rows of prediction CSV files. Each header is a sample-name
 * column followed either by one regression or survival prediction column or by one probability
 * column per class. The header strings come from the accessor methods. The probability pattern is
 * the inverse of classificationProbabilityHeader, so a name written by one is read back by
 * extractClassName.
 */
package gr.solnomex.jaddatamaker.util;

import com.fenrevel.library.csv.CsvLine;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provides methods for generating column names and for parsing the header file in prediction files.
 * An example file is provided below:<br>
 * <pre>{@code
 * Sample name,Predicted Value
 * S1_S1,0.708452681278862
 * S1_S2,0.373755258993977
 * }</pre>
 */
public final class PredictionFileHeaders {

    /**
     * Anchored at both ends, group 1 captures everything between "= " and " )", so "Prob ( class =
     * yes )" yields "yes".
     */
    private static final Pattern CLASSIFICATION_PROBABILITY_HEADER = Pattern.compile("^Prob \\( class = (.*) \\)$");

    private PredictionFileHeaders() {

    }

    /**
     * Checks whether row is a regression prediction result file
     */
    public static boolean isRegressionPredictionsHeader(CsvLine csvLine) {
        return (csvLine.size() == 2) && csvLine.get(0).equals(sampleHeader()) && csvLine.get(1).equals(regressionPredictionHeader());
    }

    /**
     * Checks whether row is a survival prediction result file
     */
    public static boolean isSurvivalPredictionsHeader(CsvLine csvLine) {
        return (csvLine.size() == 2) && csvLine.get(0).equals(sampleHeader()) && csvLine.get(1).equals(survivalPredictionHeader());
    }

    /**
     * Checks whether row is a classification probability result file
     */
    public static boolean isClassificationProbabilitiesHeader(CsvLine csvLine) {
        // More than two columns are required, so a file with a single probability column is not
        // recognized. Every entry of tail() must match the whole pattern.
        return (2 < csvLine.size()) && csvLine.get(0).equals(sampleHeader()) && csvLine.tail().stream().allMatch(CLASSIFICATION_PROBABILITY_HEADER.asMatchPredicate());
    }

    /**
     * Returns the class names represented in the given classification result file's header.
     */
    public static List<String> classificationHeaderClassNames(CsvLine csvLine) {
        // If any entry does not match, extractClassName throws IllegalArgumentException, so check
        // with isClassificationProbabilitiesHeader first.
        return csvLine.tail().stream().map(PredictionFileHeaders::extractClassName).collect(Collectors.toList());
    }

    /**
     * extract class name from Prob(Class) String e.g. "Prob ( class = X )"
     */
    private static String extractClassName(String header) {
        final Matcher matcher = CLASSIFICATION_PROBABILITY_HEADER.matcher(header);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("Class name cannot be extracted from header: " + header);
        }
    }

    public static String sampleHeader() {
        return "Sample name";
    }

    public static String regressionPredictionHeader() {
        return "Predicted Value";
    }

    public static String survivalPredictionHeader() {
        return "Predicted Average Mortality";
    }

    public static String classificationProbabilityHeader(String className) {
        return "Prob ( class = " + className + " )";
    }
}
