package it.norvitra.puma.core;

/** used in PumaManager to signal errors in select queries */
public class PumaFinderException extends Exception {

    /**
     * constructor
     */
    public PumaFinderException() {
        super();
    }

    /** constructor passing message
     * @param message
     */
    public PumaFinderException(String message) {
        super(message);
    }

    /**constructor passing cause
     * @param cause
     */
    public PumaFinderException(Throwable cause) {
        // With a non-null cause, the message becomes cause.toString().
        super(cause);
    }

    /** constructor passing message and cause
     * @param message
     * @param cause
     */
    public PumaFinderException(String message, Throwable cause) {
        super(message, cause);
    }

}
