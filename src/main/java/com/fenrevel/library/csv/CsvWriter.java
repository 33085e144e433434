/*
 * Writes a CSV file: a header line, then one line per sample with its name first.
 */
package com.fenrevel.library.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public interface CsvWriter extends AutoCloseable {

    /**
     * Writes one line of cells.
     */
    void writeCells(Iterable<?> cells) throws IOException;

    @Override
    void close() throws IOException;

    /**
     * Writes the header: an empty first cell above the sample names, then the column names.
     */
    default void writeHeader(Iterable<String> names) throws IOException {
        List<Object> cells = new ArrayList<>();
        cells.add("");
        names.forEach(cells::add);
        writeCells(cells);
    }

    default void writeHeader(String[] names) throws IOException {
        writeHeader(Arrays.asList(names));
    }

    default <T> void writeHeader(T[] columns, Function<T, String> name) throws IOException {
        writeHeader(Arrays.stream(columns).map(name).toList());
    }

    default void writeSample(String name, Iterable<?> values) throws IOException {
        List<Object> cells = new ArrayList<>();
        cells.add(name);
        values.forEach(cells::add);
        writeCells(cells);
    }

    default void writeSample(String name, Object[] values) throws IOException {
        writeSample(name, Arrays.asList(values));
    }
}
