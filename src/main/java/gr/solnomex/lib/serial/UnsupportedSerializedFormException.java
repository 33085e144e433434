/*
 * Thrown when a serialized file has a format version that this program cannot read.
 */
package gr.solnomex.lib.serial;

import java.io.IOException;

public class UnsupportedSerializedFormException extends IOException {

    /**
     * The format version found in the file.
     */
    public final int version;

    public UnsupportedSerializedFormException(int version) {
        super("Unsupported serialized form version " + version);
        this.version = version;
    }
}
