/*
 * Builds the list of signing certificates from either a PKCS#11 token or a PKCS#12 file and keeps
 * the loaded KeyStore in an instance field. A later getPrivateKey call reads its key from that
 * same store. Callers set the password (and, for FILE, the path) first, then call
 * getSignCertificateFromStore(activeProvider), then getPrivateKey with one of the returned
 * certificates. Each alias becomes one SofisCertificate; an alias whose certificate cannot be read
 * or parsed is still listed, but marked not ok.
 */
package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.UserAgent;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.login.FailedLoginException;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.store.CertStorePasswordI;
import uy.ub.agesic.fd.store.SofisCertificate;

/**
 * Implementación del método para obtener los certificados para los distintos
 * tipos de almacenes soportados (token PKCS11 o archivo).
 */
public class PKCS11CertStoreImpl implements CertStorePasswordI {

    public enum PKCS11CertStoreType {
        ETOKEN,
        FILE
    }

    /**
     * Fixed at construction; it alone decides which PKCS11Util loader getSignCertificateFromStore
     * calls.
     */
    private final PKCS11CertStoreType type;
    private String path;
    private String password;
    /**
     * Replaced on every getSignCertificateFromStore call and read by getPrivateKey. Calling
     * getPrivateKey before any load dereferences null, and the resulting exception is reported as
     * a StoreException.
     */
    private KeyStore keyStore;
    private final UserAgent userAgent;
    private final MessagesUtil msgUtil;
    private final ConfigurationUtil cfgUtil;

    public PKCS11CertStoreImpl(PKCS11CertStoreType type, UserAgent userAgent, HashMap<String, String> opciones) {
        this.type = type;
        this.userAgent = userAgent;
        // Both helpers are built from the same options map: cfgUtil is handed to PKCS11Util, and
        // msgUtil supplies the invalid-password message.
        msgUtil = new MessagesUtil(opciones);
        cfgUtil = new ConfigurationUtil(opciones);
    }

    @Override
    public List<SofisCertificate> getSignCertificateFromStore() throws StoreException, DriverException, StoreInvalidPasswordException {
        return null;
    }

    @Override
    public List<SofisCertificate> getSignCertificateFromStore(String activeProvider) throws StoreException, DriverException, StoreInvalidPasswordException {
        List<SofisCertificate> toReturn = new ArrayList<>();
        try {
            // Cleared first so that a load which throws or returns null does not leave the
            // previous store behind for getPrivateKey.
            this.keyStore = null;
            PKCS11Util util = new PKCS11Util(this.cfgUtil, this.msgUtil);
            if (this.type.equals(PKCS11CertStoreType.ETOKEN)) {
                this.keyStore = util.loadTokenKeyStore(this.password, this.userAgent, activeProvider);
            } else if (this.type.equals(PKCS11CertStoreType.FILE)) {
                this.keyStore = util.loadPKCS12KeyStore(this.password, path);
            }

            // A loader that returns null gives an empty list rather than an exception.
            if (keyStore == null) {
                return toReturn;
            }

            Enumeration aliases = this.keyStore.aliases();
            String alias;
            while (aliases.hasMoreElements()) {
                alias = ((String) aliases.nextElement());
                try {
                    X509Certificate cert = (X509Certificate) this.keyStore.getCertificate(alias);
                    // Takes the value of the first RDN, which is the CN only when CN comes first.
                    // For example, "CN=Test User, O=Example, C=UY" gives "Test User". A null
                    // certificate or a malformed name throws, and the catch below records the
                    // alias as not ok.
                    String[] aux = cert.getSubjectDN().getName().split(",");
                    String cn = aux[0].trim().split("=")[1];
                    SofisCertificate sofisCert = new SofisCertificate(alias, cn, cert, this);
                    toReturn.add(sofisCert);
                } catch (Exception ex) {
                    // The alias is kept with an empty name and no certificate, so the caller still
                    // sees every alias the store lists.
                    SofisCertificate cert = new SofisCertificate(alias, "", null, this);
                    cert.setOk(false);
                    toReturn.add(cert);
                }
            }
            return toReturn;
        } catch (StoreException e) {
            throw e;
        } catch (StoreInvalidPasswordException e) {
            throw e;
        } catch (DriverException e) {
            throw e;
        } catch (Exception e) {
            if (e.getMessage() == "keystore password was incorrect") {
                StoreInvalidPasswordException ex = new
                        StoreInvalidPasswordException(e.getMessage());
                throw ex;
            }
            // Any other failure, including a PKCS11Util failure that is not one of the declared
            // types, reaches the caller as a StoreException wrapping the original.
            throw new StoreException(e);
        }
    }

    @Override
    public PrivateKey getPrivateKey(SofisCertificate certificate, String certificatePass) throws StoreException, StoreInvalidPasswordException {
        try {
            // A null certificatePass throws NullPointerException, which falls through to the
            // StoreException branch below.
            PrivateKey key = (PrivateKey) this.keyStore.getKey(certificate.getAlias(), certificatePass.toCharArray());
            return key;
        } catch (Exception ioEx) {
            // A wrong password is reported whether the keystore throws UnrecoverableKeyException
            // itself or wraps it (or FailedLoginException) as the cause.
            if (ioEx instanceof UnrecoverableKeyException || ioEx.getCause() instanceof UnrecoverableKeyException || ioEx.getCause() instanceof FailedLoginException) {
                throw new StoreInvalidPasswordException(msgUtil.getValue("MSG_CONTRASENIA_INVALIDA"));
            } else {
                throw new StoreException(ioEx);
            }
        }
    }

    /**
     * Only read when the type is FILE.
     */
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public Provider getProvider(SofisCertificate certificate) {
        return null;
    }

    public PKCS11CertStoreType getType() {
        return type;
    }
}
