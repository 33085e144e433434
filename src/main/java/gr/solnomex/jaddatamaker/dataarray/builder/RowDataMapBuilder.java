/*
 * Accumulates rows, each a sample name mapped to its value array, plus the variable header list,
 * and passes them with a fixed identifier to RowDataMap.
 */
package gr.solnomex.jaddatamaker.dataarray.builder;

import gr.solnomex.jaddatamaker.dataarray.RowDataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RowDataMapBuilder {
    private final HashMap<String, String[]> data;
    private final ArrayList<String> sampleHeaders;
    public final List<String> variableHeaders;
    public final String identifier;

    public RowDataMapBuilder() {
        this.identifier = "gr.solnomex-1";
        this.data = new HashMap<>();
        this.sampleHeaders = new ArrayList<>();
        this.variableHeaders = new ArrayList<>();
    }

    /**
     * Headers are appended in order, so calling this twice concatenates both lists; nothing ties
     * their count to the row lengths.
     */
    public void addVariableHeaders(List<String> headers) {
        this.variableHeaders.addAll(headers);
    }

    public void addSample(String sname, String[] values) {
        this.sampleHeaders.add(sname);
        this.data.put(sname,values);
    }

    public RowDataMap build() {
        return new RowDataMap(data, sampleHeaders, variableHeaders, identifier);
    }

}
