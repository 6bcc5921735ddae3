/*
 * Checked exception wrapping a cause; its message becomes the cause's toString.
 */
package uy.ub.agesic.fd.exceptions;

public class SignException extends Exception {
    
    /**
     * Constructor con trazas.
     */
    public SignException(Throwable cause) {
        super(cause);
    }
}
