/*
 * Lists certificates from a Firefox profile's NSS database and later looks up their keys in the
 * same keystore. Each listing builds a fresh SunPKCS11 provider and replaces keyStore, so a key
 * has to be fetched after the listing that produced its certificate.
 */
package uy.ub.agesic.fd.store.browser;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uy.ub.agesic.fd.exceptions.StoreException;
import uy.ub.agesic.fd.store.CertStoreI;
import uy.ub.agesic.fd.store.SofisCertificate;

/**
 * Certificados con clave privada de la base NSS de un perfil de Firefox, leída con SunPKCS11.
 */
public class MozillaCertStoreImpl implements CertStoreI {

    private final String perfil;
    private KeyStore keyStore;

    public MozillaCertStoreImpl(String perfil) {
        this.perfil = perfil;
    }

    @Override
    public List<SofisCertificate> getSignCertificateFromStore() throws StoreException {
        try {
            // A config string starting with -- is read inline rather than as a file path. The sql:
            // prefix selects the SQLite-format database in the profile folder, and readOnly leaves
            // the profile unchanged.
            Provider nss = Security.getProvider("SunPKCS11").configure("--name=Mozilla\nnssSecmodDirectory=\"sql:"
                    + perfil + "\"\nnssModule=keystore\nnssDbMode=readOnly\n");
            keyStore = KeyStore.getInstance("PKCS11", nss);
            keyStore.load(null, null);
            return certificados(keyStore, this);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public List<SofisCertificate> getSignCertificateFromStore(String s) throws StoreException {
        return getSignCertificateFromStore();
    }

    @Override
    public PrivateKey getPrivateKey(SofisCertificate sofisCertificate, String password) throws StoreException {
        try {
            // A null password is passed on as null rather than converted.
            return (PrivateKey) keyStore.getKey(sofisCertificate.getAlias(), password == null ? null : password.toCharArray());
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public Provider getProvider(SofisCertificate sofisCertificate) {
        return keyStore.getProvider();
    }

    /**
     * Un SofisCertificate por cada entrada del almacén que tiene clave privada.
     */
    static List<SofisCertificate> certificados(KeyStore ks, CertStoreI store) throws Exception {
        List<SofisCertificate> lista = new ArrayList<>();
        // Only key entries are kept, so trusted-certificate entries without a private key are left
        // out. The alias is passed twice, and each certificate is cast to X509Certificate.
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                lista.add(new SofisCertificate(alias, alias, (X509Certificate) ks.getCertificate(alias), store));
            }
        }
        return lista;
    }
}
