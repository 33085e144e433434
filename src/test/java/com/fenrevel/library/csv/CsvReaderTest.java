/*
 * Checks that cells written through CsvWriter come back from CsvReader as the same text, and that
 * an unterminated quote makes reading fail. Each stream sits in try-with-resources, so the writer
 * is closed before the reader opens the file.
 */
package com.fenrevel.library.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenrevel.library.jaddatamaker.dataaccess.DataSink;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvReaderTest {

    @TempDir
    Path dir;

    @Test
    void quotedCellsAndEmptyCellsSurviveAWriteAndARead() throws IOException {
        Path file = dir.resolve("t.csv");
        try (CsvWriter writer = StandardCsv.newWriter(DataSink.writingToPath(file))) {
            writer.writeHeader(new String[] {"a", "b,c"});
            writer.writeSample("s1", new Object[] {"say \"hi\"", ""});
            writer.writeSample("s2", new Object[] {"two\nlines", 1.5});
        }
        try (CsvReader reader = CsvReader.from(DataSource.readingFromPath(file))) {
            // The header gains an empty first cell above the sample names, and "b,c" stays one
            // cell despite its comma.
            assertEquals(List.of("", "a", "b,c"), reader.readLine().list());
            assertEquals(List.of("s1", "say \"hi\"", ""), reader.readLine().list());
            // The number 1.5 comes back as the text "1.5", and the line break stays inside its
            // cell instead of ending the row.
            assertEquals(List.of("s2", "two\nlines", "1.5"), reader.readLine().list());
            // null marks the end of the rows.
            assertNull(reader.readLine());
        }
    }

    @Test
    void unclosedQuoteIsAnError() throws IOException {
        Path file = dir.resolve("bad.csv");
        // The quote opened before a never closes, so the reader is expected to throw rather than
        // take the rest of the file as one cell.
        Files.writeString(file, "id,\"a\nx,1\n");
        try (CsvReader reader = CsvReader.from(DataSource.readingFromPath(file))) {
            assertThrows(IOException.class, reader::readLine);
        }
    }
}
