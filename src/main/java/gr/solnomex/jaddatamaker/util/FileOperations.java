/*
 * File system helpers for writing results.
 */
package gr.solnomex.jaddatamaker.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileOperations {

    private FileOperations() {
    }

    /**
     * Creates the directory that the file will be written into, if it is missing.
     */
    public static void ensureParentExists(String file) throws IOException {
        Path parent = Path.of(file).toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }
}
