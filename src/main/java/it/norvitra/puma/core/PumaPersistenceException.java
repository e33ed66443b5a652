/*
 * Checked exception for persistence errors, with the four usual Throwable constructors; toString
 * appends the cause's own string directly after the standard text, with no separator.
 */
package it.norvitra.puma.core;

/**
 *
 * DB Error exception in puma
 *
 */
public class PumaPersistenceException extends Exception {

    public PumaPersistenceException() {
    }
    
    public PumaPersistenceException(String msg) {
        super(msg);
    }

    public PumaPersistenceException(String msg, Throwable cause) {
        super(msg,cause);
    }
    
    public PumaPersistenceException(Throwable cause) {
        super(cause);
    }
    
    @Override
    public String toString() {
        if (getCause()!=null) {
            return super.toString()+getCause();
        }
        return super.toString();
        
    }
}
