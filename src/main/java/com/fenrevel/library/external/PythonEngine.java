/*
 * Runs Python code given either as a script path or as source text, with an arguments string and a
 * core count, and returns the result as text or bytes.
 */
package com.fenrevel.library.external;

public interface PythonEngine {

    String eval(String scriptPath, String arguments, int numCores);

    byte[] evalAsBytes(String scriptPath, String arguments, int numCores);

    String evalScript(String script, String arguments, int numCores);

    static PythonEngine dummy() {
        return new PythonEngine() {
            @Override
            public String eval(String scriptPath, String arguments, int numCores) {
                throw new UnsupportedOperationException();
            }

            @Override
            public byte[] evalAsBytes(String scriptPath, String arguments, int numCores) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String evalScript(String script, String arguments, int numCores) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
