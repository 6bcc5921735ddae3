/*
 * Checked exception holding just a message, with no cause or extra fields.
 */
package uy.ub.agesic.fd.exceptions;

public class UserVerificationException extends Exception {

    /**
     * Constructor.
     */
    public UserVerificationException(String message) {
        super(message);
    }

}
