package uy.ub.agesic.fd.exceptions;

/**
 * No se encontró un driver o un dispositivo de firma.
 */
public class DriverException extends Exception {

    /**
     * Checked, unlike TechnicalException, so callers must handle a missing driver or device.
     */
    public DriverException(String message) {
        super(message);
    }
}
