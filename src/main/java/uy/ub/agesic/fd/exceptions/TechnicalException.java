package uy.ub.agesic.fd.exceptions;

/**
 * Error técnico no verificado que envuelve su causa.
 */
public class TechnicalException extends RuntimeException {

    /**
     * Unchecked, so it can leave static initialisers and lambdas. The message is the cause's
     * toString().
     */
    public TechnicalException(Throwable cause) {
        super(cause);
    }
}
