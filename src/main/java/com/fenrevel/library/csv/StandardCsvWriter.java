/*
 * CsvWriter for comma-separated files: a cell that holds a comma, a quote or a line break is put
 * in double quotes with its quotes doubled; lines end with '\n'.
 */
package com.fenrevel.library.csv;

import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;

import java.io.BufferedWriter;
import java.io.IOException;

public final class StandardCsvWriter implements CsvWriter {

    private final BufferedWriter writer;

    private StandardCsvWriter(BufferedWriter writer) {
        this.writer = writer;
    }

    public static StandardCsvWriter of(DataSink sink) throws IOException {
        return new StandardCsvWriter(sink.newBufferedWriter());
    }

    @Override
    public void writeCells(Iterable<?> cells) throws IOException {
        boolean first = true;
        for (Object cell : cells) {
            if (!first) {
                writer.write(',');
            }
            first = false;
            String text = String.valueOf(cell);
            if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
                text = '"' + text.replace("\"", "\"\"") + '"';
            }
            writer.write(text);
        }
        writer.write('\n');
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
