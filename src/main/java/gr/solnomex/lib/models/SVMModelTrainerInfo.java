/*
 * The sigmoid parameters of a support vector classifier, one pair per class pair.
 */
package gr.solnomex.lib.models;

public class SVMModelTrainerInfo implements ModelTrainerInfo {

    private final double[] probsA;
    private final double[] probsB;

    public SVMModelTrainerInfo(double[] probsA, double[] probsB) {
        this.probsA = probsA;
        this.probsB = probsB;
    }

    public double[] getProbsA() {
        return probsA;
    }

    public double[] getProbsB() {
        return probsB;
    }
}
