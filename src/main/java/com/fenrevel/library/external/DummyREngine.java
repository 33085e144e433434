/*
 * No-op REngine: every put and eval call does nothing, get and loadString return null, and the
 * vector, matrix and signature loaders return empty arrays.
 */
package com.fenrevel.library.external;

import java.util.LinkedList;
import java.util.Map;

import javax.script.ScriptException;

public class DummyREngine implements REngine{
  @Override
  public void put(String var, int value) {}

  @Override
  public void put(String var, double value) {}

  @Override
  public void put(String var, String value) {}

  @Override
  public void put(String var, double[] value) {}

  @Override
  public void put(String var, double[][] data) {}

  @Override
  public void put(String var, String[] values) throws REngineException {}

  @Override
  public void eval(String script) throws ScriptException {}

  @Override
  public Object get(String var) {
    return null;
  }

  @Override
  public double[] loadVector(String var) throws REngineException {
    return new double[0];
  }

  @Override
  public String loadString(String var) throws REngineException {
    return null;
  }

  @Override
  public double[][] loadMatrix(String var) throws REngineException {
    return new double[0][0];
  }

  @Override
  public LinkedList<Integer>[] extractSignatures(String var, Map<Integer, Integer> variableMap) {
    // Raw-typed zero-length array, so callers that loop over the signatures simply see none.
    return new LinkedList[0];
  }
}
