/*
 * Reads objects stored with a format version: a JSON object {"version": N, "content": {...}} whose
 * content is the object itself as Jackson writes it.
 */
package gr.solnomex.lib.serial;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class VersionedSerializer {

    private static final List<Integer> SUPPORTED_VERSIONS = List.of(1);
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new ParameterNamesModule());

    private VersionedSerializer() {
    }

    public static List<Integer> supportedVersions() {
        return SUPPORTED_VERSIONS;
    }

    public static <T> T readFrom(InputStream input, Class<T> type) throws IOException {
        JsonNode root = MAPPER.readTree(input);
        // readTree returns null for empty input, and path returns a missing node instead of null,
        // so a file without "version" fails this check rather than throwing; a version written as
        // 1.0 passes, while 1.5 or "1" does not.
        if (root == null || !root.path("version").canConvertToExactIntegral() || !root.has("content")) {
            throw new IOException("Not a versioned serialized file: a \"version\" number and a \"content\" object are required");
        }
        // The check above proved the field exists and is integral, so get returns a node here.
        int version = root.get("version").asInt();
        if (!SUPPORTED_VERSIONS.contains(version)) {
            throw new UnsupportedSerializedFormException(version);
        }
        // After the version check the version plays no further part: content is bound to the
        // requested type as if it had been read alone.
        return MAPPER.treeToValue(root.get("content"), type);
    }
}
