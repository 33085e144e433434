/*
 * Entry point for the standard comma-separated form.
 */
package com.fenrevel.library.csv;

import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;

import java.io.IOException;

public final class StandardCsv {

    private StandardCsv() {
    }

    public static CsvWriter newWriter(DataSink sink) throws IOException {
        return StandardCsvWriter.of(sink);
    }
}
