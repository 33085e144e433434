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

    /**
     * The location is kept absolute, so that its parent directory is known.
     */
    public static DataNavigator locatedAt(Path location) {
        return new DataNavigator(location.toAbsolutePath());
    }

    public Path location() {
        return location;
    }

    public DataSource source() {
        return DataSource.readingFromPath(location);
    }
}
