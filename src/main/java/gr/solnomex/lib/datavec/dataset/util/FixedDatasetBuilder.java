/*
 * Collects a dataset as a sample-by-variable grid of strings with sample names, variable names and
 * per-variable types, then converts it into a numeric SimpleDataset. Setters check indices and
 * lengths and return the builder for chaining. Types default to CONTINUOUS, and everything else
 * starts null. check() counts what is still unset. build() fills gaps with defaults, maps each
 * column to doubles through a value map chosen by its type, and splits META columns out as
 * separate meta variables.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.CategoricalValueMap;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.variable.util.ValueMap;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;

public class FixedDatasetBuilder {
//region: Fields
	private final String[][] data;
	/**
	 * Its length is the variable count used by every variable bounds check.
	 */
	private final String[] variablenames;
	/**
	 * Its length is the sample count used by every sample bounds check.
	 */
	private final String[] samplenames;
	private final VariableType[] variabletypes;
//endregion: Fields

//region: Initialization

	public FixedDatasetBuilder(int numsamples, int numvars) {
		data = new String[numsamples][numvars];
		variablenames = new String[numvars];
		samplenames = new String[numsamples];
		variabletypes = new VariableType[numvars];
		// Every variable is CONTINUOUS until setVariableType changes it, so only non-continuous
		// columns need a type set.
		Arrays.fill(variabletypes, VariableType.CONTINUOUS);
	}

//endregion: Initialization

//region: Public Methods

	public FixedDatasetBuilder setSample(int i, String[] s) throws IllegalArgumentException {
		if (i >= samplenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set sample " + i + " (Dataset only contains " + samplenames.length + " samples)");
		}
		// A row must give exactly one string per variable.
		if (s.length != variablenames.length) {
			throw new IllegalArgumentException("Variable sizes do not match (got " + s.length + ", expected " + variablenames.length + ")");
		}
		System.arraycopy(s, 0, data[i], 0, s.length);
		return this;
	}

	public FixedDatasetBuilder setVariable(int i, String[] s) throws IllegalArgumentException {
		if (i >= variablenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set variable " + i + " (Dataset only contains " + variablenames.length + " variables)");
		}
		// A column must give exactly one string per sample, written to data[j][i] for each row j.
		if (s.length != samplenames.length) {
			throw new IllegalArgumentException("Sample sizes do not match (got " + s.length + ", expected " + samplenames.length + ")");
		}
		for (int j = 0; j < s.length; j++) {
			data[j][i] = s[j];
		}
		return this;
	}

	public FixedDatasetBuilder setValue(int i, int j, String value) throws IllegalArgumentException {
		if (i >= samplenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set sample " + i + " (Dataset only contains " + samplenames.length + " samples)");
		}
		if (j >= variablenames.length || j < 0) {
			throw new IllegalArgumentException("Attempting to set variable " + j + " (Dataset only contains " + variablenames.length + " variables)");
		}
		data[i][j] = value;
		return this;
	}

	public FixedDatasetBuilder setVariableName(int i, String name) {
		if (i >= variablenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set name of variable " + i + " (Dataset only contains " + variablenames.length + " variables)");
		}
		variablenames[i] = name;
		return this;
	}

	public FixedDatasetBuilder setVariableNames(String[] names) {
		// Sets names from index 0. Extra names throw, and missing ones stay null until build gives
		// them defaults.
		for (int i = 0; i < names.length; i++) {
			setVariableName(i, names[i]);
		}
		return this;
	}

	public FixedDatasetBuilder setSampleName(int i, String name) {
		if (i >= samplenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set name of sample " + i + " (Dataset only contains " + samplenames.length + " samples)");
		}
		samplenames[i] = name;
		return this;
	}

	public FixedDatasetBuilder setSampleNames(String[] names) {
		for (int i = 0; i < names.length; i++) {
			setSampleName(i, names[i]);
		}
		return this;
	}

	public FixedDatasetBuilder setVariableType(int i, VariableType type) {
		// Checks the index against the name count, which equals the length of the type array.
		if (i >= variablenames.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set name of variable " + i + " (Dataset only contains " + variablenames.length + " variables)");
		}
		variabletypes[i] = type;
        return this;
	}

	/**
	 * Counts null cells, null sample names and null variable names, and throws one Exception with
	 * all three counts when any is nonzero; types are not checked.
	 */
	public void check() throws Exception {
		int valsnotset = 0;
		int samplesnotset = 0;
		int varsnotset = 0;
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				if (data[i][j] == null) {
					valsnotset++;
				}
			}
		}
		for (int i = 0; i < samplenames.length; i++) {
			if (samplenames[i] == null) {
				samplesnotset++;
			}
		}
		for (int i = 0; i < variablenames.length; i++) {
			if (variablenames[i] == null) {
				varsnotset++;
			}
		}
		if (valsnotset > 0 || varsnotset > 0 || samplesnotset > 0) {
			String msg = valsnotset + " values not set; "
					+ samplesnotset + " sample names not set; "
					+ varsnotset + " variable names not set; ";
			throw new Exception(msg);
		}
	}

	public SimpleDataset build() {
		// Unset cells become the string "0" before mapping, so they take whatever value the
		// column's map gives for "0".
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				data[i][j] = (data[i][j] != null) ? data[i][j] : "0";
			}
		}
		for (int i = 0; i < samplenames.length; i++) {
			samplenames[i] = (samplenames[i] != null) ? samplenames[i] : BuilderUtils.defaultSampleName(i);
		}
		// META columns are counted first because they take no column in the numeric matrix.
		int nummetavars = 0;
		for (int i = 0; i < variablenames.length; i++) {
			variablenames[i] = (variablenames[i] != null) ? variablenames[i] : BuilderUtils.defaultVariableName(i);
			if (variabletypes[i].equals(VariableType.META)) {
				nummetavars++;
			}
		}

		// The width is the variable count minus the META columns, e.g. types {CONTINUOUS, META,
		// CATEGORICAL} give 3 - 1 = 2 columns.
		double[][] resultdata = new double[samplenames.length][variablenames.length-nummetavars];
		Sample[] samples = new Sample[samplenames.length];
		// Sample i wraps row i of resultdata, whose values are written in the column loop below.
		for (int i = 0; i < samples.length; i++) {
			SampleMetaData meta = new SampleMetaData(samplenames[i]);
			samples[i] = new Sample(new SimpleVectorData(resultdata[i]), meta);
		}
		Variable[] variables = new Variable[variablenames.length-nummetavars];
		Variable[] metaVariables = new Variable[nummetavars];
		// v indexes regular variables and resultdata columns, and mv indexes meta variables. In
		// the example above, i = 0 goes to v = 0, i = 1 to mv = 0 and i = 2 to v = 1.
		int v = 0, mv = 0;
		for (int i = 0; i < variablenames.length; i++) {
			ValueMap map;
			// Only CONTINUOUS columns use the direct map. Every other type, META included, gets a
			// CategoricalValueMap built from column i of the string data.
			if(variabletypes[i] == VariableType.CONTINUOUS) {
				map = DirectValueMap.INSTANCE;
			}
			else {
				//noinspection unchecked
				map = new CategoricalValueMap(i, data);
			}
			VariableMetaData meta = new VariableMetaData(variablenames[i], map);
			if (variabletypes[i].equals(VariableType.META)) {
				// A META column's mapped values go into their own array instead of into the
				// matrix.
				double[] values = new double[samples.length];
				for (int j = 0; j < samples.length; j++) {
					values[j] = map.mapValue(data[j][i]);
				}
				metaVariables[mv] = variabletypes[i].create(new SimpleVectorData(values), meta);
				mv++;
			}else {
				// Fills column v of the matrix with the mapped values of source column i.
				for (int j = 0; j < samples.length; j++) {
					resultdata[j][v] = map.mapValue(data[j][i]);
				}
				variables[v] = variabletypes[i].create(new DatasetVariableVectorData(resultdata, v), meta);
				v++;
			}
		}

		return new SimpleDataset(resultdata, variables, samples, metaVariables);
	}
//endregion: Public Methods
}
