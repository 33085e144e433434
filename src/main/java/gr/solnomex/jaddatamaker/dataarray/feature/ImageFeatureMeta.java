/*
 * Holds a map from string keys to image path strings, which Jackson reads and writes under the
 * property name imagePathMap.
 */
package gr.solnomex.jaddatamaker.dataarray.feature;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record ImageFeatureMeta (@JsonProperty("imagePathMap") Map<String, String> imagePathMap ) {

    @JsonProperty("imagePathMap")
    public Map<String, String> imagePathMap() {
        return imagePathMap;
    }
}
