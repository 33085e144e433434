/*
 * A file on this machine's disk that data is read from.
 */
package com.fenrevel.library.jaddatamaker.dataaccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DataSource {

    private final Path path;

    private DataSource(Path path) {
        this.path = path;
    }

    public static DataSource readingFromPath(Path path) {
        return new DataSource(path);
    }

    public InputStream newInputStream() throws IOException {
        // Unbuffered, unlike the reader below; the caller closes it.
        return Files.newInputStream(path);
    }

    public BufferedReader newBufferedReader() throws IOException {
        // Decodes as UTF-8; bytes that are not valid UTF-8 make a later read throw
        // MalformedInputException rather than being replaced.
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }
}
