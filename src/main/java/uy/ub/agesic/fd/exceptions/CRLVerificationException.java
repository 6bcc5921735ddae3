/*
 * Checked exception carrying only the text message passed to it.
 */
package uy.ub.agesic.fd.exceptions;

public class CRLVerificationException extends Exception {
    
    /**
     * Constructor.
     */
    public CRLVerificationException(String string) {
        super(string);
    }
}
