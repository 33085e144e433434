/*
 * One line of a CSV file: its cells in order. The head is the first cell (the row's name), the
 * tail the cells after it, in a new list that the caller may grow.
 */
package com.fenrevel.library.csv;

import java.util.ArrayList;
import java.util.List;

public final class CsvLine {

    private final List<String> cells;

    public CsvLine(List<String> cells) {
        this.cells = List.copyOf(cells);
    }

    public int size() {
        return cells.size();
    }

    public String get(int i) {
        return cells.get(i);
    }

    public List<String> list() {
        return cells;
    }

    public String head() {
        return cells.get(0);
    }

    public List<String> tail() {
        return new ArrayList<>(cells.subList(1, cells.size()));
    }

    public String[] tailArray() {
        return tail().toArray(String[]::new);
    }
}
