/*
 * Collects feature columns, each a name mapped to its value array, together with ordered sample
 * and feature name lists and an identifier, then hands these collections to a ColumnDataMap in
 * build.
 */
package gr.solnomex.jaddatamaker.dataarray.builder;

import gr.solnomex.jaddatamaker.dataarray.ColumnDataMap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ColumnDataMapBuilder {
    public final HashMap<String, String[]> data;
    public final List<String> sampleHeaders;
    public final List<String> variableHeaders;
    public final String identifier;

    public ColumnDataMapBuilder(HashMap<String, String[]> data, List<String> snames, List<String> fnames, String identifier) {
        this.data = data;
        this.sampleHeaders = snames;
        this.variableHeaders = fnames;
        this.identifier = identifier;
    }

    public ColumnDataMapBuilder(String identifier) {
        this.identifier = identifier;
        this.data = new HashMap<>();
        this.sampleHeaders = new LinkedList<>();
        this.variableHeaders = new LinkedList<>();
    }

    /**
     * The given sample list is stored itself, so addSample appends to the caller's list.
     */
    public ColumnDataMapBuilder(String identifier, List<String> snames) {
        this.identifier = identifier;
        this.data = new HashMap<>();
        this.sampleHeaders = snames;
        this.variableHeaders = new LinkedList<>();
    }

    /**
     * The duplicate test runs before either collection changes, so a rejected name leaves
     * variableHeaders and data unchanged; the length of the value array is not compared with the
     * sample count.
     */
    public void addFeature(String feature_name, String[] values) throws Exception {
        if (data.containsKey(feature_name)) {
            throw new Exception("variable already contained");
        }
        variableHeaders.add(feature_name);
        data.put(feature_name, values);
    }

    public void addSample(String sampleName) {
        sampleHeaders.add(sampleName);
    }

    public ColumnDataMap build() {
        return new ColumnDataMap(data, sampleHeaders, variableHeaders, identifier);
    }

}
