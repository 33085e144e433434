/*
 * Reads a CSV file line by line. Cells are split at the delimiter (a comma unless given); a cell
 * in double quotes may hold the delimiter, line breaks and doubled quotes. An empty cell is read
 * as the empty string.
 */
package com.fenrevel.library.csv;

import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CsvReader implements AutoCloseable {

    private final BufferedReader reader;
    private final String delimiter;

    private CsvReader(BufferedReader reader, String delimiter) {
        this.reader = reader;
        this.delimiter = delimiter;
    }

    public static CsvReader from(DataSource source) throws IOException {
        return from(source, ",");
    }

    public static CsvReader from(DataSource source, String delimiter) throws IOException {
        return new CsvReader(source.newBufferedReader(), delimiter);
    }

    /**
     * The next line, or null at the end of the file.
     */
    public CsvLine readLine() throws IOException {
        String text = reader.readLine();
        if (text == null) {
            return null;
        }
        List<String> cells = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (true) {
            if (i == text.length()) {
                if (!quoted) {
                    break;
                }
                String next = reader.readLine();
                if (next == null) {
                    throw new IOException("Unclosed quote in CSV cell: " + cell);
                }
                cell.append('\n');
                text = next;
                i = 0;
                continue;
            }
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
                i++;
            } else if (c == '"') {
                quoted = true;
                i++;
            } else if (text.startsWith(delimiter, i)) {
                cells.add(cell.toString());
                cell.setLength(0);
                i += delimiter.length();
            } else {
                cell.append(c);
                i++;
            }
        }
        cells.add(cell.toString());
        return new CsvLine(cells);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
