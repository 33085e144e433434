/*
 * Serves precomputed datasets from disk instead of transforming data. The factory writes a map
 * from keys to file numbers into its storage path. The preprocessor reads that map lazily, builds
 * a key from the incoming dataset's sample names, loads the matching file and caches the last
 * dataset it loaded. Paths are built by plain concatenation, so the storage path must end with its
 * separator. parameters only identifies the factory in info, equality and toString.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.common.info.PrepId;
import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.common.params.ConfParams;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CustomPreprocessorFactory extends PreprocessorFactory {

    private static final long serialVersionUID = 7002704514526144104L;

    @JsonProperty("params")
    private final String parameters;

    @JsonProperty("pthToStorage")
    private String pthToStorage;

    @JsonCreator
    public CustomPreprocessorFactory(@JsonProperty("params") String parameters,@JsonProperty("pthToStorage") String pth_to_storage) {
        this.parameters = parameters;
        this.pthToStorage = pth_to_storage;
    }

    public CustomPreprocessorFactory(@JsonProperty("params") String parameters) {
        this.parameters = parameters;
        this.pthToStorage = null;
    }

    @JsonIgnore
    public String getParameters() {
        return parameters;
    }

    @JsonIgnore
    public void setPth_to_storage(String pth_to_storage) {
        this.pthToStorage = pth_to_storage;
    }

    @JsonIgnore
    public String getPth_to_storage() {
        return pthToStorage;
    }

    /**
     * Overwrites pthToStorage + "mapToStorage" with the serialized map, so the path must be set
     * first. Any IO failure becomes a RuntimeException.
     */
    @JsonIgnore
    public void setMap_to_storage(Map<String, Integer> map_to_storage) {
        try {
            FileOutputStream fos = new FileOutputStream(pthToStorage + "mapToStorage", false);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(map_to_storage);
            out.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Dataset not found or could not be loaded.");
        }
    }

    public static class CustomPreprocessor extends Preprocessor {
        private static final long serialVersionUID = 1834523105210100111L;

        @JsonProperty("basePth")
        private final String basePth;

        @JsonProperty("mapToStorage")
        private Map<String,Integer> mapToStorage;

        /**
         * Transient, so a deserialized instance reloads its dataset on first use.
         */
        private transient Dataset curDataset = null;

        private transient String curDatasetPth = null;

        @JsonCreator
        public CustomPreprocessor(@JsonProperty("basePth") String base_pth) {
            this.basePth = base_pth;
            this.mapToStorage = null;
        }

        /**
         * The file is read only once; later calls return the cached map even if the file changes.
         */
        private Map<String,Integer> loadMap() {
            if (this.mapToStorage == null) {
                try {
                    FileInputStream fis = new FileInputStream(basePth + "mapToStorage");
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    this.mapToStorage = (Map<String,Integer>) ois.readObject();
                    fis.close();
                }
                catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Dataset not found or could not be loaded.");
                }
            }
            return this.mapToStorage;
        }

        @JsonIgnore
        private Dataset loadDataset(String key) {
            // A key absent from the map adds the text "null" to the path.
            String pth = this.basePth + this.loadMap().get(key);
            // A file is reloaded only when the path changes, so repeated calls for the same
            // samples read it once.
            if (!pth.equals(this.curDatasetPth)) {
                try {
                    this.curDataset = Dataset.fromFile(pth);
                    this.curDatasetPth = pth;
                }
                catch (ClassNotFoundException | IOException e) {
                    throw new RuntimeException("Dataset not found or could not be loaded.");
                }
            }
            return this.curDataset;
        }

        @JsonIgnore
        private String computeKey(Dataset data) {
            // Sample names are joined by commas in sample order, so order matters: s1, s2, s3
            // gives "s1,s2,s3", which is a different key from "s2,s1,s3".
            return IntStream.range(0, data.getNumSamples()).mapToObj(data::getSampleName).collect(Collectors.joining(","));
        }

        @Override
        public Dataset preprocess(Dataset data) {
            // The input values are ignored; only the sample names choose the file, and load
            // failures propagate.
            return this.loadDataset(this.computeKey(data));
        }

        @Override
        public Dataset postprocess(Dataset data) {
            // Any RuntimeException, including a missing map file or key, makes this return the
            // input unchanged.
            try {
                return this.loadDataset(this.computeKey(data));
            }
            catch (RuntimeException e) {
                return data;
            }
        }

        @Override
        public Dataset construct(Dataset data) {
            return data;
        }

        @Override
        public double reverse(String variable, double value) {
            throw new UnsupportedOperationException("Can not use reverse function on Custom Preprocessor");
        }
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        // data and outcome are ignored; the preprocessor depends only on the storage path.
        return new CustomPreprocessor(pthToStorage);
    }

    @Override
    public PreprocessorParamsInfo info() {
        return new PreprocessorParamsInfo(PrepId.CUSTOM_PREP, ConfParams.builder().add("type", "Custom Preprocessor").add("params", parameters).add("name", toString()).build());
    }

    @Override
    public int hashCode() {
        // Equality and hash use only parameters; two factories with different storage paths
        // compare equal.
        return 31 * parameters.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPreprocessorFactory prep && prep.parameters.equals(this.parameters);
    }

    @Override
    public String toString() {
        return "Custom Preprocessor with params: " + parameters;
    }

    @Override
    public int version(){
        // Every call throws, so callers must not ask this factory for a version.
        throw new IllegalArgumentException("Cannot infer version for Custom Preprocessor");
    }
}
