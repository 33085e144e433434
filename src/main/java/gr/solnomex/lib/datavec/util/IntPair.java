/*
 * Two ints returned together.
 */
package gr.solnomex.lib.datavec.util;

public record IntPair(int v1, int v2) {
}
