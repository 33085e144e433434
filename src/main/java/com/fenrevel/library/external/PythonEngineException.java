/*
 * A Python process that could not be run, timed out or ended with an error.
 */
package com.fenrevel.library.external;

public class PythonEngineException extends RuntimeException {

    private static final long serialVersionUID = 4460316958214378517L;

    public PythonEngineException(String message) {
        super(message);
    }

    public PythonEngineException(Throwable cause) {
        super(cause);
    }
}
