/*
 * Enumerates the preprocessing steps a configuration can name, from imputation and normalization
 * to chains and custom steps. Each constant stores a string equal to its name, except PYTHON_PREP,
 * which stores PYTHOS_PREPROCESSOR.
 */
package gr.solnomex.lib.common.info;

/**
 * String enum containing the available preprocessors.
 *
 */
public enum PrepId {
	IDENTITY("IDENTITY"),
	MEAN_IMPUTATION("MEAN_IMPUTATION"),
	MODE_IMPUTATION("MODE_IMPUTATION"),
	NORMALIZER("NORMALIZER"),
	INDICATOR_VARIABLES("INDICATOR_VARIABLES"),
	CONSTANT_REMOVER("CONSTANT_REMOVER"),
	PREPROCESS_CHAIN("PREPROCESS_CHAIN"),
	NESTED_RFUNCTION("NESTED_RFUNCTION"),
	RFUNCTIONS("RFUNCTIONS"),
	CUSTOM_PREP("CUSTOM_PREP"),
	PYTHON_PREP("PYTHOS_PREPROCESSOR"),
	MISSFOREST("MISSFOREST"),
	PPCA("PPCA"),
	RPPCA("RPPCA"),
	SOFT("SOFT"),
	SOFTR("SOFTR"),
	IMAGE_PREPROCESSING("IMAGE_PREPROCESSING");

	private final String val;

	private PrepId(String val) {
		this.val = val;
	}
}
