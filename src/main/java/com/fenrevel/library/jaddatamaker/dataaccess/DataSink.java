/*
 * A file on this machine's disk that data is written to; an existing file is replaced.
 */
package com.fenrevel.library.jaddatamaker.dataaccess;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DataSink {

    private final Path path;

    private DataSink(Path path) {
        this.path = path;
    }

    public static DataSink writingToPath(Path path) {
        return new DataSink(path);
    }

    public OutputStream newBufferedOutputStream() throws IOException {
        // With no open options, Files.newOutputStream creates the file or truncates an existing
        // one; the caller owns the returned stream and must close it so the buffer is flushed.
        return new BufferedOutputStream(Files.newOutputStream(path));
    }

    public BufferedWriter newBufferedWriter() throws IOException {
        // Text is encoded as UTF-8, and the file is created or truncated the same way.
        return Files.newBufferedWriter(path, StandardCharsets.UTF_8);
    }
}
