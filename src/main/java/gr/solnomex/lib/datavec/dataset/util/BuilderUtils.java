/*
 * Builds one-based default names, so index 0 gives Sample_1 or Variable_1.
 */
package gr.solnomex.lib.datavec.dataset.util;

public class BuilderUtils {

    public static String defaultSampleName(int i) {
        return "Sample_" + (i + 1);
    }

    public static String defaultVariableName(int i) {
        return "Variable_" + (i + 1);
    }
}
