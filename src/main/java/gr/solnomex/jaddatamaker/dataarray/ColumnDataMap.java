/*
 * Stores a dataset column by column, mapping each feature name to its array of values (one per
 * sample) alongside ordered sample and feature header lists. The CSV loaders take the first cell
 * of each line as the sample id and the rest as values, then transpose the collected rows into
 * columns. The constructor validates every instance against a fixed identifier and consistent
 * shapes. toRowMap converts back to row form through RowDataMapBuilder. generateAnnotations builds
 * fresh DataAnnotations for the current columns, reusing metadata from earlier annotations where a
 * feature is already known.
 */
package gr.solnomex.jaddatamaker.dataarray;

import com.fenrevel.library.csv.CsvLine;
import com.fenrevel.library.csv.CsvReader;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.jaddatamaker.dataarray.annotations.DataAnnotations;
import gr.solnomex.jaddatamaker.dataarray.builder.RowDataMapBuilder;
import gr.solnomex.jaddatamaker.dataarray.feature.FeatureMeta;
import gr.solnomex.lib.datavec.stats.DataStats;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Column-oriented counterpart of {@link RowDataMap}, convertible to it via {@link #toRowMap()}.
 *
 */
public final class ColumnDataMap {
	
	/**
	 * Stores a mapping between feature names and the corresponding feature data
	 */
	private final HashMap<String, String[]> data;

	/**
	 * Stores the sample headers. Must have the same length as each data[i].
	 */
	private final List<String> sampleHeaders;

	/**
	 * Stores the feature headers. Must have the same length as data.keySet().
	 */
	private final List<String> featureHeaders;

	/**
	 * Stores the identifier of this map.
	 */
	private final String identifier;
	
	/**
	 * Keeps the given map and lists themselves; appendFeatureMut later adds to featureHeaders, so
	 * that list must be mutable.
	 */
	public ColumnDataMap(HashMap<String, String[]> data, List<String> sampleHeaders, List<String> featureHeaders, String identifier) {
		
		validateConstruction(data, sampleHeaders, featureHeaders, identifier);
		
	    this.data = data;
	    this.sampleHeaders = sampleHeaders;
	    this.featureHeaders = featureHeaders;
	    this.identifier = identifier;
	}
	
	private static void validateConstruction(HashMap<String, String[]> data, List<String> sampleHeaders,
			List<String> featureHeaders, String identifier) {
		// Only the literal "gr.solnomex-1" is accepted, and every loader in this class passes it;
		// no sample or feature may share that name.
		if(!identifier.equals("gr.solnomex-1")) {
			throw new IllegalArgumentException("Invalid magic header: " + identifier);
		}		
		if(sampleHeaders.contains(identifier)) {
			throw new IllegalArgumentException("Invalid sample headers: " + sampleHeaders);
		}
		if(featureHeaders.contains(identifier)) {
			throw new IllegalArgumentException("Invalid feature headers: " + featureHeaders);
		}
		// Compared as sets, so order in featureHeaders is free, but every name must have a column
		// and every column a name.
		if (!data.keySet().equals(new HashSet<>(featureHeaders))) {
			throw new IllegalArgumentException("Data map/sample names mismatch: " + data.keySet() + " vs " + featureHeaders);
		}
		for(String[] column: data.values()) {
			// Every column must hold exactly one value per sample; e.g. 3 sample headers and a
			// column of length 2 fail.
			if (column.length != sampleHeaders.size()) {
				throw new IllegalArgumentException("Data map/row count mismatch");
			}
		}
	}

	/**
	 * Runs none of the constructor checks, so callers must pass exactly one value per sample.
	 */
	public void appendFeatureMut(String name, String [] values) {
		if (data.containsKey(name)) {
			throw new IllegalArgumentException("Feature "+name+" already contained in dataset");
		}
		// Header and column are added only after the duplicate check, so a rejected name leaves
		// the map unchanged.
		featureHeaders.add(name);
		data.put(name, values);
	}
	
	/**
	 * Reads CSV formatted data from file
	 */
	public static ColumnDataMap loadFromCSV(String file) throws IOException
    {
        return loadFromCSV(DataSource.readingFromPath(Paths.get(file)));
    }

    /**
     * Reads CSV formatted data from {@link DataSource}
     */
	public static ColumnDataMap loadFromCSV(DataSource source) throws IOException
    {
        // The reader is closed by try-with-resources once parsing returns or throws.
        try (CsvReader reader = CsvReader.from(source))
        {
            return loadFromCSV(reader);
        }
    }

    /**
     * Reads CSV formatted data from {@link CsvReader}
     */
	public static ColumnDataMap loadFromCSV(CsvReader reader) throws IOException
    {		
		// Init
    	List<String> samples=new ArrayList<>();
		List<String> features;
		CsvLine headers = reader.readLine();
		// The header line's first cell sits above the sample ids and is not a feature.
		features = headers.tail();
		
		// Read
		List<List<String>> rows = new ArrayList<>();
		CsvLine line;
		// Each later line contributes its first cell as the sample id and the rest as that
		// sample's values.
		while((line = reader.readLine()) != null) {
			samples.add(line.head());
			rows.add(line.tail());
		}
		
		// Build
		int colCount=features.size();
		int rowCount=rows.size();
		// LinkedHashMap keeps columns in file order, e.g. header id,a,b yields keys a then b.
		LinkedHashMap<String, String[]> data = new LinkedHashMap<>();
		for(int col=0;col<colCount;col++) {
			String[] column = new String[rowCount];
			for(int row=0;row<rowCount;row++) {
				// The column count comes from the header, so each row must supply at least that
				// many values.
				column[row]=rows.get(row).get(col);
			}
			data.put(features.get(col), column);
		}
		
		return new ColumnDataMap(data, samples, features, "gr.solnomex-1");
    }

    /**
     * See {@link #loadFromCSV(CsvReader, String[])}
     */
	public static ColumnDataMap loadFromCSV(String file, String[] selectedFeatures) throws IOException
    {
    	try (CsvReader reader = CsvReader.from(DataSource.readingFromPath(Paths.get(file))))
        {
            return loadFromCSV(reader, selectedFeatures);
        }
    }

	/**
	 * Loads data from input file with only selectedFeatures.
	 */
	public static ColumnDataMap loadFromCSV(CsvReader reader, final String[] selectedFeatures) throws IOException
    {    	
		// Init
		List<String> samples=new ArrayList<>();
		
		CsvLine headers = reader.readLine();

		// Find mapping between column index in the file and selectedFeatures ind
		List<String> headersList = headers.list();
		// Indices are positions in the full header list, including the first column, so they are
		// applied to line.list() rather than to tail().
		int[] mapInd = mapToIndices(headersList, selectedFeatures);
		// Output columns follow the order of selectedFeatures, not the file's order; e.g.
		// selecting [c,a] from header id,a,b,c gives indices [3,1].
		List<String> retainFeatures = Arrays.stream(mapInd).mapToObj(headersList::get)
												     .collect(Collectors.toList());
		// Read
		List<List<String>> rows = new ArrayList<>();
		CsvLine line;
		while((line = reader.readLine()) != null) {
			String sample = line.head();
			samples.add(sample);
			List<String> lineTokens = line.list();
			List<String> retainFeats = Arrays.stream(mapInd)
											  .mapToObj(lineTokens::get).collect(Collectors.toList());
			rows.add(retainFeats);
	    }
		
		// Build
		int colCount=retainFeatures.size();
		int rowCount=rows.size();
		LinkedHashMap<String, String[]> col_map = new LinkedHashMap<>();
		for(int col=0;col<colCount;col++) {
			String[] column = new String[rowCount];
			for(int row=0;row<rowCount;row++) {
				column[row]=rows.get(row).get(col);
			}
			col_map.put(retainFeatures.get(col), column);
		}
		
		return new ColumnDataMap(col_map, samples, retainFeatures, "gr.solnomex-1");
    }
	
	/**
	 * Finds the positions of selectedFeatures within headers, in the order of selectedFeatures.<br/>
	 * Throws an exception if a selectedFeatures[i] is not found in headers.
	 * @param headers header line of the input file
	 */
	private static int[] mapToIndices(List<String> headers, final String[] selectedFeatures) {
		int[] ind = new int[selectedFeatures.length];
		for(int i = 0; i < ind.length; i++) {
			// indexOf returns the first match, so a repeated header name maps to its first column.
			int pos = headers.indexOf(selectedFeatures[i]);
			if(pos == -1) {
				throw new IllegalArgumentException("DataArray does not contain feature " 
						+ selectedFeatures[i]);
			}
			ind[i] = pos;
		}		
		return ind;
	}

	/**
	 * Returns all the samples of the given feature
	 */
	public String[] getColumn(String feature)
	{
		// Returns the stored array itself, or null for an unknown feature.
		return data.get(feature);
	}
	
	/**
	 * Returns all features of sample with n-th row the specified position
	 */
	private String[] getRowData(final int position)
	{
		// Assembles one sample's values in featureHeaders order by reading the given position from
		// each column; position must be below the sample count.
		String[] ret=new String[featureHeaders.size()];
		for(int i=0;i<featureHeaders.size();i++) {
			ret[i]=data.get(featureHeaders.get(i))[position];
		}
		return ret;
	}

    public RowDataMap toRowMap()
    {
    	// Feature headers are registered before any sample, so each added row lines up with them
    	// in featureHeaders order.
    	RowDataMapBuilder builder = new RowDataMapBuilder();
    	builder.addVariableHeaders(featureHeaders);
    	int n = sampleHeaders.size();
    	for (int i = 0; i < n; i++) {
    		String sample = sampleHeaders.get(i);
    		builder.addSample(sample, getRowData(i));
    	}
    	return builder.build();
    }

	/**
	 * Walks only this map's featureHeaders, so features known to annot but absent here are
	 * dropped.
	 */
	public DataAnnotations generateAnnotations(DataAnnotations annot)
	{
		Map<String, FeatureMeta> oldMetas = annot.featureMeta();
		HashMap<String, FeatureMeta> newMetas = new HashMap<>();
		for (String col : featureHeaders) {
			if (oldMetas.containsKey(col))
			{
				FeatureMeta meta = oldMetas.get(col);
				VariableType type = meta.getType();
				// recompute stats if FeatureType is given. Otherwise, no stats
				DataStats stats = (type instanceof FeatureType featureType) ? DataArrayUtils.computeStatistics(featureType, data.get(col)) : null;
				newMetas.put(col, new FeatureMeta(col, meta.getCategory(), meta.getType(), stats, meta.getOrigin()));
			}
			else
			{
				String[] v = data.get(col);
				// Features unknown to annot get metadata derived from their values alone.
				FeatureMeta meta = FeatureMeta.fromValues(col, v);
				newMetas.put(col, meta);
			}
		}
		// Header lists are copied, so later appendFeatureMut calls on this map do not change the
		// returned annotations.
		return new DataAnnotations(new ArrayList<>(featureHeaders), new ArrayList<>(sampleHeaders), newMetas);
	}

	/**
	 * Returns the live map, and changes made through it bypass validation.
	 */
	public HashMap<String, String[]> data()
	{
		return data;
	}
	public List<String> sampleHeaders() {
		return sampleHeaders;
	}
	public List<String> featureHeaders() {
		return featureHeaders;
	}
	public String identifier() {
		return identifier;
	}
}
