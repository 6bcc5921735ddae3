/*
 * Each listing call reloads the Windows store into a field that the key and provider lookups then
 * read.
 */
package uy.ub.agesic.fd.store.browser;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.List;

import uy.ub.agesic.fd.exceptions.StoreException;
import uy.ub.agesic.fd.store.CertStoreI;
import uy.ub.agesic.fd.store.SofisCertificate;

/**
 * Certificados con clave privada del almacén personal de Windows (Windows-MY).
 */
public class IECertStoreImpl implements CertStoreI {

    private KeyStore keyStore;

    @Override
    public List<SofisCertificate> getSignCertificateFromStore() throws StoreException {
        try {
            keyStore = KeyStore.getInstance("Windows-MY");
            // The Windows store takes no stream or password, so both are null.
            keyStore.load(null, null);
            return MozillaCertStoreImpl.certificados(keyStore, this);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public List<SofisCertificate> getSignCertificateFromStore(String s) throws StoreException {
        // The argument is not used, so both overloads list the same certificates.
        return getSignCertificateFromStore();
    }

    @Override
    public PrivateKey getPrivateKey(SofisCertificate sofisCertificate, String password) throws StoreException {
        // getSignCertificateFromStore must run first, because it is what sets keyStore. The
        // password parameter is not passed on, and the key is requested with null.
        try {
            return (PrivateKey) keyStore.getKey(sofisCertificate.getAlias(), null);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public Provider getProvider(SofisCertificate sofisCertificate) {
        return keyStore.getProvider();
    }
}
