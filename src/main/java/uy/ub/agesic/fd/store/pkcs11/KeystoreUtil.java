/*
 * Loads a PKCS#12 keystore file with a password and returns the loaded KeyStore, or null when
 * loading fails. The input stream is opened first and closed in the finally block on both the
 * success path and the failure path, and a close error is only logged.
 */
package uy.ub.agesic.fd.store.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;

public class KeystoreUtil {

    MessagesUtil msgUtil;
    ConfigurationUtil cfgUtil;
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    public KeystoreUtil(ConfigurationUtil cfgUtil, MessagesUtil msgUtil) {
        this.msgUtil = msgUtil;
        this.cfgUtil = cfgUtil;
    }

    /**
     * A missing file throws before the try; any load failure is logged and yields null.
     */
    public KeyStore loadPKCS12KeyStore(String ksPass, String pathKeystore) throws Exception {

        File file = new File(pathKeystore);
        InputStream inStream = new FileInputStream(file);

        KeyStore keyStorePKCS12 = null;
        try {
            keyStorePKCS12 = KeyStore.getInstance("PKCS12");
            // A null ksPass throws NullPointerException here, inside the try, so it is logged and
            // gives null like any other load failure; the same happens for a wrong password or a
            // file that is not PKCS#12.
            keyStorePKCS12.load(inStream, ksPass.toCharArray());

            return keyStorePKCS12;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            return null;
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "IOException ", ex);
                }
            }
        }
    }
}
