/*
 * Enumerates the model training methods a configuration can name, such as regression, tree,
 * ensemble, neural and survival models; each constant stores a string identical to its name.
 */
package gr.solnomex.lib.common.info;

/**
 * String enum containing the available model training methods.
 *
 */
public enum ModelId {
	LOGISTIC_REGRESSION("LOGISTIC_REGRESSION"),
	LINEAR_REGRESSION("LINEAR_REGRESSION"),
	NAIVE_BAYES("NAIVE_BAYES"),
	GRADIENT_BOOSTING("GRADIENT_BOOSTING"),
	DECISION_TREE("DECISION_TREE"),
	COX("COX"),
	SVM("SVM"),
	RANDOM_FOREST("RANDOM_FOREST"),
	BAGGER("BAGGER"),
	TRIVIAL("TRIVIAL"),
	CUSTOM_MODEL("CUSTOM_MODEL"),
	MLP("MLP"),
	SKLEARN("SKLEARN"),
	SURVSVM("SURVSVM");

	private final String val;

	private ModelId(String val) {
		this.val = val;
	}
}
