/*
 * Turns a numeric matrix, one row per sample and one column per pixel, into a SimpleColumnDataset
 * with one continuous variable per column and no meta variables.
 */
package gr.solnomex.lib.datavec.dataset.util;

import com.fenrevel.library.math.MatrixUtils;

import gr.solnomex.lib.datavec.dataset.SimpleColumnDataset;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.vector.VectorData;

/**
 * Factory class that builds SimpleColumnDataset instances from images.
 */
public class ImageDatasetBuilder {
	private static final String IMAGE_MAGIC_PREFIX = "__img";

	/**
	 * Build a SimpleColumnDataset for an image.
	 *
	 * @param sampleNames    The rows of an image, used as sample names.
	 * @param data           The columns (pixels) of an image, used to create continuous variables.
	 * @param imageName The name of the image that is used to create the VariableMetaData.
	 * @return A SimpleColumnDataset instance for an image.
	 */
	public static SimpleColumnDataset build(String[] sampleNames, double[][] data, String imageName) {
		// The variable count comes from the first row, so data needs at least one row.
		int nvars = data[0].length;
		Variable[] variables = new Variable[nvars];
		for (int i = 0; i < variables.length; i++) {
			// Each column becomes a continuous variable whose generated metadata carries imageName
			// and a name from generateFeatureName.
			variables[i] = VariableType.CONTINUOUS.create(
					VectorData.continuous(MatrixUtils.pickColumn(data, i)),
					VariableMetaData.generatedVariable(generateFeatureName(i), DirectValueMap.INSTANCE, imageName)
			);
		}
		return new SimpleColumnDataset(variables, sampleNames, new Variable[0]);
	}

	/**
	 * Appends the column index to the prefix, e.g. column 3 gives "__img3".
	 */
	private static String generateFeatureName(int pos) {
		return IMAGE_MAGIC_PREFIX + pos;
	}
}
