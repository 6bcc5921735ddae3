/*
 * Contract for a certificate store. It lists signing certificates, then gives a listed
 * certificate's private key for a password and the security Provider to use that key with.
 */
package uy.ub.agesic.fd.store;

import java.security.PrivateKey;
import java.security.Provider;
import java.util.List;

import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;

public interface CertStoreI {

    List<SofisCertificate> getSignCertificateFromStore() throws StoreException, DriverException, StoreInvalidPasswordException;

    /**
     * StoreManagment passes its activeProvider argument here when querying PKCS#11 stores.
     */
    List<SofisCertificate> getSignCertificateFromStore(String s) throws StoreException, DriverException, StoreInvalidPasswordException;

    PrivateKey getPrivateKey(SofisCertificate sofisCertificate, String password) throws StoreException, StoreInvalidPasswordException;

    Provider getProvider(SofisCertificate sofisCertificate);
}
