/*
 * Builds default names by appending an index to "feature" or "sample". The range generators take
 * start inclusive and end exclusive, e.g. genSampleNames(0, 3) gives sample0, sample1, sample2; if
 * end is not above start the array is empty.
 */
package gr.solnomex.jaddatamaker.util;

import java.util.stream.IntStream;

public class FileNameConventions {
    public static String[] genVariableNames(int start, int end) {
        return IntStream.range(start, end).mapToObj(FileNameConventions::variableName).toArray(String[]::new);
    }

    public static String variableName(int index) {
        return "feature" + index;
    }

    public static String[] genSampleNames(int start, int end) {
        return IntStream.range(start, end).mapToObj(FileNameConventions::sampleName).toArray(String[]::new);
    }

    public static String sampleName(int index) {
        return "sample" + index;
    }
}
