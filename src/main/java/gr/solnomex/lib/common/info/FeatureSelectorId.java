/*
 * Enumerates the feature selector kinds; each constant stores a string equal to its own name.
 */
package gr.solnomex.lib.common.info;

/**
 * String enum containing the available feature selectors.
 *
 */
public enum FeatureSelectorId {
	SES("SES"), FULL("FULL"), EMPTY("EMPTY"), MAJORITY("MAJORITY"), LASSO("LASSO"), RFE("RFE"), RFF("RFF"), CHAIN("CHAIN"), EPILOGI("EPILOGI"), CUSTOM_FS("CUSTOM_FS");

	private final String val;

	private FeatureSelectorId(String val) {
		this.val = val;
	}
}
