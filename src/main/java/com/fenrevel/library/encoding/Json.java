/*
 * Reads and writes objects as JSON through one shared Jackson ObjectMapper. The ...OrThrow forms
 * turn a failure into an unchecked IllegalStateException.
 */
package com.fenrevel.library.encoding;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public final class Json {

    /**
     * One mapper serves every call, and Jackson's ObjectMapper may be shared across threads once
     * configured. The parameter-names module lets Jackson bind constructor arguments by their
     * compiled parameter names, which class files carry only when built with the -parameters flag.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new ParameterNamesModule());

    private Json() {
    }

    public static <T> T read(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static <T> T read(Reader reader, Class<T> type) throws IOException {
        return MAPPER.readValue(reader, type);
    }

    public static <T> T read(InputStream input, Class<T> type) throws IOException {
        return MAPPER.readValue(input, type);
    }

    public static <T> T readOrThrow(String json, Class<T> type) {
        try {
            // Delegates to read, so the only change is the wrapping of an IOException, with the
            // cause kept attached.
            return read(json, type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read JSON as " + type.getSimpleName(), e);
        }
    }

    public static <T> T readOrThrow(InputStream input, Class<T> type) {
        try {
            return read(input, type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read JSON as " + type.getSimpleName(), e);
        }
    }

    public static <T> T readOrThrow(File file, Class<T> type) {
        try {
            // Jackson opens and closes the file itself here.
            return MAPPER.readValue(file, type);
        } catch (IOException e) {
            // The message names the file rather than the type, unlike the other read forms.
            throw new IllegalStateException("Cannot read JSON file " + file, e);
        }
    }

    public static void write(File file, Object value) throws IOException {
        // Jackson creates the file or overwrites an existing one.
        MAPPER.writeValue(file, value);
    }

    public static void write(OutputStream output, Object value) throws IOException {
        // With Jackson's default settings the stream is closed after writing, so the caller cannot
        // write more to it afterwards.
        MAPPER.writeValue(output, value);
    }

    public static void write(Writer writer, Object value) throws IOException {
        MAPPER.writeValue(writer, value);
    }

    public static String writeAsString(Object value) throws JsonProcessingException {
        // Only a serialization failure is thrown here; no I/O is involved.
        return MAPPER.writeValueAsString(value);
    }

    public static String writeAsStringOrThrow(Object value) {
        try {
            return writeAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write JSON", e);
        }
    }
}
