/*
 * Gathers signing certificates from the stores registered through addCertStore, merging the lists
 * and dropping any certificate whose alias was already returned. Each query method picks stores by
 * kind: browser stores, PKCS#11 stores of one type, or all stores. A shared flag records whether a
 * PKCS#11 store answered or failed, and callers read it through isPKCS11_TOKEN_DETECTED.
 */
package uy.ub.agesic.fd.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.store.browser.IECertStoreImpl;
import uy.ub.agesic.fd.store.browser.MozillaCertStoreImpl;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl;

public class StoreManagment {

    /////////////  LOGGER ///////////////
    private final static Logger logger = Logger.getLogger(AppViewer.class.getName());



    public  enum store_types { PKCS11, PKCS12, MOZILLA, IE  }

    /**
     * Starts false; each query method below sets or clears it in its own way.
     */
    private boolean PKCS11_TOKEN_DETECTED = false;
    /**
     * Stores are queried in insertion order, so when two stores share an alias the first store's
     * certificate wins.
     */
    List<CertStoreI> certStoreList = new ArrayList<>();
    public void addCertStore(CertStoreI store){
        certStoreList.add(store);
    }

    /**
     * Only Mozilla and IE stores are queried. A wrong password stops the scan and is rethrown; any
     * other failure of a store is logged and the next store is tried.
     */
    public List<SofisCertificate> getSignCertificateFromBrowser() throws StoreInvalidPasswordException {
        List<SofisCertificate> toReturn = new ArrayList<>();
        // Raw map used as a set of aliases seen so far: if two stores both list alias A, only the
        // first certificate with A is returned.
        HashMap alias = new HashMap();
        for (CertStoreI csI : certStoreList) {

                try {
                    if ( (csI instanceof MozillaCertStoreImpl ) || (csI instanceof IECertStoreImpl) ) {
                        List<SofisCertificate> x509certs = csI.getSignCertificateFromStore();
                        for (SofisCertificate cert : x509certs) {
                            if (alias.containsKey(cert.getAlias())) {
                                continue;
                            }
                            alias.put(cert.getAlias(), cert.getAlias());
                            toReturn.add(cert);
                        }
                    }
                }catch (StoreInvalidPasswordException w) {
                    logger.log(Level.SEVERE,"StoreInvalidPasswordException ",w);
                    throw w;
                } catch (Exception w) {
                    logger.log(Level.SEVERE,"Exception ",w);
                }
        }
        return toReturn;
    }


    /**
     * Queries only PKCS#11 stores of the given type, giving each the password and path before
     * listing with activeProvider. Driver and password errors abort the scan; any other error is
     * logged and skipped.
     */
    public List<SofisCertificate> getSignCertificateFromPKCS11(String password, String path, PKCS11CertStoreImpl.PKCS11CertStoreType type, String activeProvider) throws StoreInvalidPasswordException, DriverException {

        List<SofisCertificate> toReturn = new ArrayList<>();
        HashMap alias = new HashMap();
        for (CertStoreI csI : certStoreList) {
            try {
                if (csI instanceof PKCS11CertStoreImpl && ((PKCS11CertStoreImpl) csI).getType().equals(type)) {
                    if (csI instanceof CertStorePasswordI) {
                        CertStorePasswordI csPasssI = (CertStorePasswordI) csI;
                        csPasssI.setPassword(password);
                    }
                    ((PKCS11CertStoreImpl) csI).setPath(path);
                    // Set before the query, so it stays true if listing then fails with an error
                    // other than a wrong password.
                    PKCS11_TOKEN_DETECTED = true;
                    List<SofisCertificate> x509certs = csI.getSignCertificateFromStore(activeProvider);
                    for (SofisCertificate cert : x509certs) {
                        if (alias.containsKey(cert.getAlias())) {
                            continue;
                        }
                        alias.put(cert.getAlias(), cert.getAlias());
                        toReturn.add(cert);
                    }
                }
            } catch (DriverException w) {
                throw w;
            } catch (StoreInvalidPasswordException w) {
                // A rejected password clears the flag before rethrowing.
                if (csI instanceof PKCS11CertStoreImpl )
                    PKCS11_TOKEN_DETECTED = false;
                throw w;
            } catch (Exception w) {
                logger.log(Level.SEVERE,"Exception ",w);
            }
        }
        return toReturn;
    }


    /**
     * Queries every registered store, giving the same password to each store that takes one.
     */
    public List<SofisCertificate>  getSignCertificateFromStores(String password) throws StoreInvalidPasswordException,DriverException{

        List<SofisCertificate> toReturn = new ArrayList<>();
        HashMap alias = new HashMap();
        for (CertStoreI csI : certStoreList) {
            try {
                if (csI instanceof CertStorePasswordI){
                    CertStorePasswordI csPasssI = (CertStorePasswordI) csI;
                    csPasssI.setPassword(password);
                }
                List<SofisCertificate> x509certs = csI.getSignCertificateFromStore();
                for( SofisCertificate cert : x509certs){
                    if (alias.containsKey(cert.getAlias()))
                        continue;
                    alias.put(cert.getAlias(),cert.getAlias());
                    toReturn.add(cert);
                }
                // Here the flag is set only after a PKCS#11 store has listed without error.
                if (csI instanceof PKCS11CertStoreImpl ) {
                    PKCS11_TOKEN_DETECTED = true;
                }
            } catch ( DriverException w) {
                throw w;
            } catch ( StoreInvalidPasswordException w) {
                logger.log(Level.SEVERE,"DriverException ",w);
                throw w;
            }catch (Exception w) {
                // Other failures clear the flag for a PKCS#11 store and the scan continues; a
                // wrong password is rethrown without touching the flag.
                if (csI instanceof PKCS11CertStoreImpl ) {
                    PKCS11_TOKEN_DETECTED = false;
                }
                logger.log(Level.SEVERE,"Exception ",w);
            }
        }

        return toReturn;
    }

    public boolean isPKCS11_TOKEN_DETECTED() {
        return PKCS11_TOKEN_DETECTED;
    }

    public void setPKCS11_TOKEN_DETECTED(boolean PKCS11_TOKEN_DETECTED) {
        this.PKCS11_TOKEN_DETECTED = PKCS11_TOKEN_DETECTED;
    }


}
