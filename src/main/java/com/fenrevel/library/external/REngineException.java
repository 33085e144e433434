/*
 * Checked exception, without message or cause, for failed R-engine operations.
 */
package com.fenrevel.library.external;

public class REngineException extends Exception {}
