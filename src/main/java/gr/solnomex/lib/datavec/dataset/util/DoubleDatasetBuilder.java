/*
 * Collects a dataset as a numeric sample-by-variable matrix with per-sample and per-variable
 * metadata, variable types and optional meta variables, then turns them into a SimpleDataset.
 * Values start as NaN and metadata as null. The setters check indices and lengths and return the
 * builder so calls can be chained. check() reports how much is still unset. build() fills missing
 * metadata with default names, then wraps each row as a Sample and each column as a typed
 * Variable, all over the same data array.
 */
package gr.solnomex.lib.datavec.dataset.util;

import gr.solnomex.lib.datavec.dataset.SimpleDataset;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.sample.SampleMetaData;
import gr.solnomex.lib.datavec.variable.BinaryVariable;
import gr.solnomex.lib.datavec.variable.CategoricalVariable;
import gr.solnomex.lib.datavec.variable.ContinuousVariable;
import gr.solnomex.lib.datavec.variable.OrdinalVariable;
import gr.solnomex.lib.datavec.variable.Variable;
import gr.solnomex.lib.datavec.variable.VariableMetaData;
import gr.solnomex.lib.datavec.variable.util.DirectValueMap;
import gr.solnomex.lib.datavec.vector.DatasetVariableVectorData;
import gr.solnomex.lib.datavec.vector.SimpleVectorData;

import java.util.Arrays;

public class DoubleDatasetBuilder {
//region: Fields
	private final double[][] data;
	/**
	 * One entry per variable; its length is the variable count that every variable index check
	 * uses.
	 */
	private final VariableMetaData[] variableMetaData;
	/**
	 * One entry per sample; its length is the sample count used by the sample bounds checks.
	 */
	private final SampleMetaData[] sampleMetaData;
	/**
	 * Entries start null because no default is filled in, and build calls create on each entry, so
	 * every variable needs a type before build, for example through setVariableTypes.
	 */
	private final VariableType[] variabletypes;
	/**
	 * Extra variables passed to the dataset beside the regular ones; this stays an empty array
	 * until setMetaVariables is called.
	 */
	private Variable[] metaVariables;

//endregion: Fields

//region: Initialization

	public DoubleDatasetBuilder(int numsamples, int numvars) {
		data = new double[numsamples][numvars];
		variableMetaData = new VariableMetaData[numvars];
		sampleMetaData = new SampleMetaData[numsamples];
		variabletypes = new VariableType[numvars];
		// NaN marks a cell as not set, which is what check counts.
		for (double[] row : data) {
			Arrays.fill(row, Double.NaN);
		}
		metaVariables = new Variable[0];
	}

//endregion: Initialization

//region: Public Methods

	public DoubleDatasetBuilder setSample(int i, double[] s) throws IllegalArgumentException {
		if (i >= sampleMetaData.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set sample " + i + " (Dataset only contains " + sampleMetaData.length + " samples)");
		}
		// A row must supply exactly one value per variable.
		if (s.length != variableMetaData.length) {
			throw new IllegalArgumentException("Variable sizes do not match (got " + s.length + ", expected " + variableMetaData.length + ")");
		}
		System.arraycopy(s, 0, data[i], 0, s.length);
		return this;
	}

	public DoubleDatasetBuilder setVariable(int i, double[] s) throws IllegalArgumentException {
		if (i >= variableMetaData.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set variable " + i + " (Dataset only contains " + variableMetaData.length + " variables)");
		}
		if (s.length != sampleMetaData.length) {
			throw new IllegalArgumentException("Sample sizes do not match (got " + s.length + ", expected " + sampleMetaData.length + ")");
		}
		// Writes column i by walking the rows, e.g. s = {1, 2, 3} puts 1 in data[0][i], 2 in
		// data[1][i] and 3 in data[2][i].
		for (int j = 0; j < s.length; j++) {
			data[j][i] = s[j];
		}
		return this;
	}

	public DoubleDatasetBuilder setValue(int i, int j, double value) throws IllegalArgumentException {
		if (i >= sampleMetaData.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set sample " + i + " (Dataset only contains " + sampleMetaData.length + " samples)");
		}
		if (j >= variableMetaData.length || j < 0) {
			throw new IllegalArgumentException("Attempting to set variable " + j + " (Dataset only contains " + variableMetaData.length + " variables)");
		}
		data[i][j] = value;
		return this;
	}

	public DoubleDatasetBuilder setData(double[][] data) {
		if (data.length != this.data.length) {
			throw new IllegalArgumentException("Attempting to set " + data.length + " samples (Dataset only contains " + this.data.length + " samples)");
		}
		// Only the first row's width is compared with the builder's width.
		if (data[0].length != this.data[0].length) {
			throw new IllegalArgumentException("Attempting to set " + data[0].length + " variables (Dataset only contains " + this.data[0].length + " variables)");
		}
		// The row arrays are copied as references, so the builder then holds the caller's own row
		// arrays.
		System.arraycopy(data, 0, this.data, 0, this.data.length);
		return this;
	}

	public DoubleDatasetBuilder setVariableMetaData(int i, VariableMetaData varmeta) {
		if (i >= variableMetaData.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set name of variable " + i + " (Dataset only contains " + variableMetaData.length + " variables)");
		}
		variableMetaData[i] = varmeta;
		return this;
	}

	public DoubleDatasetBuilder setVariableMetaDatas(VariableMetaData[] varmeta) {
		// Fills entries from index 0. A longer array throws from setVariableMetaData once it
		// passes the variable count, and a shorter one leaves the remaining entries as they were.
		for (int i = 0; i < varmeta.length; i++) {
			setVariableMetaData(i, varmeta[i]);
		}
		return this;
	}

	public DoubleDatasetBuilder setSampleMetaData(int i, SampleMetaData smeta) {
		if (i >= sampleMetaData.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set name of sample " + i + " (Dataset only contains " + sampleMetaData.length + " samples)");
		}
		sampleMetaData[i] = smeta;
		return this;
	}

	public DoubleDatasetBuilder setSampleMetaDatas(SampleMetaData[] smeta) {
		// Loops over the sample count rather than over smeta.length, so smeta needs at least that
		// many entries; any extra entries are ignored.
		for (int i = 0; i < sampleMetaData.length; i++) {
			setSampleMetaData(i, smeta[i]);
		}
		return this;
	}

	public DoubleDatasetBuilder setVariableType(int i, VariableType type) {
		if (i >= variabletypes.length || i < 0) {
			throw new IllegalArgumentException("Attempting to set type of variable " + i + " (Dataset only contains " + variabletypes.length + " variables)");
		}
		variabletypes[i] = type;
        return this;
	}

	public DoubleDatasetBuilder setMetaVariables(Variable[] metaVariables) {
        // Every meta variable must have one value per sample. Because the field is assigned only
        // after this loop, a mismatch throws and leaves the previous meta variables in place.
        for (int i = 0; i < metaVariables.length; i++) {
            if (metaVariables[i].getNumSamples() != sampleMetaData.length)
                throw new IllegalArgumentException("Attempting to set the Meta Variable " + metaVariables[i] + " that has " +
                                                           metaVariables[i].getNumSamples() + " samples, whereas the sample " +
                                                           "size of the datasets is" + sampleMetaData.length + ".");
        }
        this.metaVariables = metaVariables;
		return this;
	}

	/**
	 * Maps the runtime class of var to a VariableType. A variable that is none of the four checked
	 * classes leaves the slot unchanged.
	 */
	public DoubleDatasetBuilder setVariableType(int i, Variable var) {
		if (var instanceof ContinuousVariable) {
            setVariableType(i, VariableType.CONTINUOUS);
        }
		else if (var instanceof BinaryVariable) {
            setVariableType(i, VariableType.BINARY);
        }
		else if (var instanceof CategoricalVariable) {
            setVariableType(i, VariableType.CATEGORICAL);
        }
		else if (var instanceof OrdinalVariable) {
            setVariableType(i, VariableType.ORDINAL);
        }
		return this;
	}

	public DoubleDatasetBuilder setVariableTypes(Variable[] vars) {
		// vars[i] sets the type of variable i, so vars must follow the dataset's variable order.
		for (int i = 0; i < vars.length; i++)
			setVariableType(i, vars[i]);
		return this;
	}

	/**
	 * Counts NaN cells, null sample metadata and null variable metadata, and throws one Exception
	 * giving all three counts if any of them is nonzero. Types and meta variables are not checked,
	 * and a cell holding NaN on purpose also counts as unset.
	 */
	public void check() throws Exception {
		int valsnotset = 0;
		int samplesnotset = 0;
		int varsnotset = 0;
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				if (Double.isNaN(data[i][j])) {
					valsnotset++;
				}
			}
		}
		for (int i = 0; i < sampleMetaData.length; i++) {
			if (sampleMetaData[i] == null) {
				samplesnotset++;
			}
		}
		for (int i = 0; i < variableMetaData.length; i++) {
			if (variableMetaData[i] == null) {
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
        // Missing metadata is replaced in place with BuilderUtils default names, so the builder
        // keeps these defaults after build returns.
        for (int i = 0; i < sampleMetaData.length; i++)
            sampleMetaData[i] = (sampleMetaData[i] != null) ? sampleMetaData[i] : new SampleMetaData(
                    BuilderUtils.defaultSampleName(i));
        for (int i = 0; i < variableMetaData.length; i++)
            variableMetaData[i] = (variableMetaData[i] != null) ? variableMetaData[i] : new VariableMetaData(
                    BuilderUtils.defaultVariableName(i), DirectValueMap.INSTANCE);
        // Sample i wraps row i of data together with its metadata.
        Sample[] samples = new Sample[sampleMetaData.length];
		for (int i = 0; i < samples.length; i++) {
            SampleMetaData meta = sampleMetaData[i];
			samples[i] = new Sample(new SimpleVectorData(data[i]), meta);
		}
        Variable[] variables = new Variable[variableMetaData.length];
		for (int i = 0; i < variables.length; i++) {
            VariableMetaData meta = variableMetaData[i];
            // Each variable is created by its own type over column i of the same data array; a
            // null type here throws NullPointerException.
            variables[i] = variabletypes[i].create(new DatasetVariableVectorData(data, i), meta);
		}

		// Passes the builder's own data array on, with the meta variables, which are empty unless
		// set.
		return new SimpleDataset(data, variables, samples, metaVariables);
	}


//endregion: Public Methods
}
