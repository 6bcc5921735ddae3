/*
 * Checked exception built from a CertStoreException, another exception, or a message; the first
 * two keep the original as cause.
 */
package uy.ub.agesic.fd.exceptions;

import es.mityc.javasign.pkstore.CertStoreException;

public class StoreException extends Exception {
    
    /**
     * Constructor con Trazas.
     */
    public StoreException(CertStoreException ex) {
        super(ex);
    }
    
    /**
     * Constructor.
     */
    public StoreException(Exception ex) {
        super(ex);
    }
    
    /**
     * Constructor.
     */
    public StoreException(String string) {
        super(string);
    }
}
