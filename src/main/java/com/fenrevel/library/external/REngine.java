/*
 * Bridge to an R session: put binds Java values to named R variables, eval runs R code in that
 * session, and get or the load methods read variables back. Every failure except eval's surfaces
 * as the checked REngineException.
 */
package com.fenrevel.library.external;

import java.util.LinkedList;
import java.util.Map;

import javax.script.ScriptException;

public interface REngine {

    void put(String var, int value) throws REngineException;

    void put(String var, double value) throws REngineException;

    void put(String var, String value) throws REngineException;

    void put(String var, double[] value) throws REngineException;

    void put(String var, double[][] data) throws REngineException;

    void put(String var, String[] values) throws REngineException;

    void eval(String script) throws ScriptException;

    Object get(String var) throws REngineException;

    double[] loadVector(String var) throws REngineException;

    String loadString(String var) throws REngineException;

    double[][] loadMatrix(String var) throws REngineException;

    /**
     * Reads a logical R vector as per-signature lists of feature ids.
     */
    LinkedList<Integer>[] extractSignatures(String var, Map<Integer, Integer> variableMap)
            throws REngineException;
}
