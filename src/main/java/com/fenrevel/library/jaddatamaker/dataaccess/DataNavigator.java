/*
 * Points at a file on this machine's disk and gives its location and a source to read it.
 */
package com.fenrevel.library.jaddatamaker.dataaccess;

import java.nio.file.Path;

public final class DataNavigator {

    private final Path location;

    private DataNavigator(Path location) {
        this.location = location;
    }

    public static DataNavigator locatedAt(Path location) {
        return new DataNavigator(location);
    }

    public Path location() {
        return location;
    }

    public DataSource source() {
        return DataSource.readingFromPath(location);
    }
}
