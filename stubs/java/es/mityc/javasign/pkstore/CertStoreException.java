// Stand-in for the MITyC signing library's certificate store error; no MITyC artifact is served.
package es.mityc.javasign.pkstore;

public class CertStoreException extends Exception {

    public CertStoreException(String message) {
        super(message);
    }
}
