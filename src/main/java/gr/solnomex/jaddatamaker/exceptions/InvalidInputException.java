/*
 * Thrown when data or arguments given to an annotated data array do not fit it.
 */
package gr.solnomex.jaddatamaker.exceptions;

public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }
}
