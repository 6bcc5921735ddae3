/*
 * Checked exception carrying only the message passed to its constructor.
 */
package uy.ub.agesic.fd.exceptions;

public class StoreInvalidPasswordException extends Exception {
    
    public StoreInvalidPasswordException(String message) {
        super(message);
    }
}
