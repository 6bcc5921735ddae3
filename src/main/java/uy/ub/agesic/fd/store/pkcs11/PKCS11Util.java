/*
 * Writes SunPKCS11 configuration files into the JVM temp directory for a chosen token model, picks
 * the model's native PKCS#11 library from configuration keys per operating system, and opens a
 * PKCS11 KeyStore with a PIN through providers built from those files. The usual path is
 * loadETokenLib for the library path, then createConfigFile or verificarMetodosDisponibles, which
 * hand the text to writeFile, which probes the library with slotInfo; loadTokenKeyStore later
 * reads the numbered eTokenN.cfg files and the built-in model files and registers providers. State
 * is shared only through the temp-directory files and the global java.security.Security provider
 * list, where each provider is named "SunPKCS11-" plus the config's name line. getActiveProvider
 * and getNumProviders only inspect that list, so they see nothing until providers are registered.
 * PKCS12 files and a by-name search of filesystem roots are also handled here.
 */
package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang3.StringUtils;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;

/**
 * Utilidad para el manejo del PKCS11
 */
public class PKCS11Util {

    /**
     * Localized texts; only the invalid-PIN message is read from it, when a PKCS11 login fails.
     */
    MessagesUtil msgUtil;
    /**
     * Utilidad de configuraciones.
     */
    ConfigurationUtil cfgUtil;
    /**
     * Every record from this class goes to the logger named after AppViewer, not one named after
     * this class.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    /**
     * Key of the system property that gives the temp directory, where every config file read or
     * written by this class lives.
     */
    private final String property = "java.io.tmpdir";
    private final String pathSeparator = File.separator;
    /**
     * Prefix shared by the numbered config files eToken1.cfg, eToken2.cfg and so on and by their
     * provider names such as SunPKCS11-eToken1.
     */
    private final String eToken = "eToken";

    /**
     * Constructor de la clase.
     * @param cfgUtil
     * @param msgUtil
     */
    public PKCS11Util(ConfigurationUtil cfgUtil, MessagesUtil msgUtil) {
        this.msgUtil = msgUtil;
        this.cfgUtil = cfgUtil;
    }

    /**
     * Verifica los métodos que se encuentran disponibles.
     * @param path
     * @param modelo
     * @param userAgent
     * @throws IOException
     */
    public void verificarMetodosDisponibles(String path, String modelo, UserAgent userAgent) throws IOException {
        String name;
        File f;
        String temp;
        // Revisamos las diferentes direcciones (siempre y cuando modelo contenga el nombre)
        // y creamos el archivo de configuracion.
        // Se verifica la existencia del archivo y si ya fue creado se le agrega la terminación bk.

        temp = System.getProperty(property);
        // Guarantees a trailing separator so plain concatenation forms a path, e.g. "/tmp" becomes
        // "/tmp/" and the file becomes "/tmp/aladdin.cfg".
        if (!temp.endsWith(pathSeparator)) {
            temp += pathSeparator;
        }

        // The model checks are independent ifs, not else-ifs, so a model string holding two
        // keywords, e.g. "Aladdin SafeNet", writes both files. An existing file is renamed to the
        // .bk name first, then a fresh empty file is created for writeFile to fill.
        if (modelo.contains("Aladdin")) {
            String configFilePath = temp + "aladdin.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "aladdin.cfg.bk"));
            }
            f.createNewFile();
            name = "aladdin";
            // The name written here becomes the provider suffix, so this file is later found as
            // SunPKCS11-aladdin. The boolean is true only when the user agent reports WINDOWS_7.
            writeFile(f, name, path, (userAgent.getOperatingSystem().equals(OperatingSystem.WINDOWS_7)), "2", userAgent);
        }

        if (modelo.contains("SafeNet")) {
            String configFilePath = temp + "safenet.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "safenet.cfg.bk"));
            }
            f.createNewFile();
            name = "safenet";
            writeFile(f, name, path, true, "6", userAgent);
        }

        if (modelo.contains("ePass2003")) {
            String configFilePath = temp + "epass2003.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "epass2003.cfg.bk"));
            }
            f.createNewFile();
            name = "epass2003";
            writeFile(f, name, path, false, "", userAgent);
        }

        if (modelo.contains("ePass3003Auto")) {
            String configFilePath = temp + "epass3003auto.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "epass3003auto.cfg.bk"));
            }
            f.createNewFile();
            name = "epass3003auto";
            writeFile(f, name, path, false, "", userAgent);
        }

        // This method matches the accented "Cédula", while createConfigFile matches "Cedula", so a
        // model string spelled one way picks the gemalto file in only one of the two methods.
        if (modelo.contains("Gemalto") || modelo.contains("Cédula")) {
            String configFilePath = temp + "gemalto.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "gemalto.cfg.bk"));
            }
            f.createNewFile();
            name = "gemalto";
            writeFile(f, name, path, false, "", userAgent);
        }

        // A model naming "Abitab" shares the aCSCryptoMate file and provider name.
        if (modelo.contains("ACSCryptoMate") || modelo.contains("Abitab")) {
            String configFilePath = temp + "aCSCryptoMate.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "aCSCryptoMate.cfg.bk"));
            }
            f.createNewFile();
            name = "aCSCryptoMate";
            writeFile(f, name, path, false, "", userAgent);
        }

        // Exact match, not contains. The loop takes the first unused index: with eToken1.cfg and
        // eToken2.cfg present, i runs 1, 2, 3 and eToken3.cfg is created with name eToken3. No .bk
        // copy is made here, so each call adds a new file.
        if (modelo.equals("Otro")) {
            int i = 1;
            do {
                name = "eToken" + i;
                String configFilePath = temp + "eToken" + i + ".cfg";
                i++;
                f = new File(configFilePath);
            } while (f.exists());
            f.createNewFile();
            writeFile(f, name, path, false, "", userAgent);
        }

    }

    /**
     * Crea un archivo de configuración.
     *
     * @param path
     * @param modelo
     * @param userAgent
     * @throws IOException
     */
    public void createConfigFile(String path, String modelo, UserAgent userAgent) throws IOException {
        // Same steps and file names as verificarMetodosDisponibles; the only difference is the
        // unaccented "Cedula" keyword in the gemalto branch.
        String name;
        File f;
        String temp;
        // Revisamos las diferentes direcciones (siempre y cuando modelo contenga el nombre)
        // y creamos el archivo de configuracion.
        // Se verifica la existencia del archivo y si ya fue creado se le agrega la terminación bk.

        temp = System.getProperty(property);
        if (!temp.endsWith(pathSeparator)) {
            temp += pathSeparator;
        }

        // As above, each keyword found in modelo writes its own file, after moving any previous
        // one to the .bk name.
        if (modelo.contains("Aladdin")) {
            String configFilePath = temp + "aladdin.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "aladdin.cfg.bk"));
            }
            f.createNewFile();
            name = "aladdin";
            writeFile(f, name, path, (userAgent.getOperatingSystem().equals(OperatingSystem.WINDOWS_7)), "2", userAgent);
        }

        if (modelo.contains("SafeNet")) {
            String configFilePath = temp + "safenet.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "safenet.cfg.bk"));
            }
            f.createNewFile();
            name = "safenet";
            writeFile(f, name, path, true, "6", userAgent);
        }

        if (modelo.contains("ePass2003")) {
            String configFilePath = temp + "epass2003.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "epass2003.cfg.bk"));
            }
            f.createNewFile();
            name = "epass2003";
            writeFile(f, name, path, false, "", userAgent);
        }

        if (modelo.contains("ePass3003Auto")) {
            String configFilePath = temp + "epass3003auto.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "epass3003auto.cfg.bk"));
            }
            f.createNewFile();
            name = "epass3003auto";
            writeFile(f, name, path, false, "", userAgent);
        }

        if (modelo.contains("Gemalto") || modelo.contains("Cedula")) {
            String configFilePath = temp + "gemalto.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "gemalto.cfg.bk"));
            }
            f.createNewFile();
            name = "gemalto";
            writeFile(f, name, path, false, "", userAgent);
        }

        if (modelo.contains("ACSCryptoMate") || modelo.contains("Abitab")) {
            String configFilePath = temp + "aCSCryptoMate.cfg";
            f = new File(configFilePath);
            if (f.exists()) {
                f.renameTo(new File(temp + "aCSCryptoMate.cfg.bk"));
            }
            f.createNewFile();
            name = "aCSCryptoMate";
            writeFile(f, name, path, false, "", userAgent);
        }

        // Exact "Otro" only; repeated calls keep adding eTokenN.cfg files at the next free index.
        if (modelo.equals("Otro")) {
            int i = 1;
            do {
                name = "eToken" + i;
                String configFilePath = temp + "eToken" + i + ".cfg";
                i++;
                f = new File(configFilePath);
            } while (f.exists());
            f.createNewFile();
            writeFile(f, name, path, false, "", userAgent);
        }

    }

    /**
     * Loads the native library through the SunPKCS11 wrapper and asks for the slots that hold a
     * token. The loop returns on its first pass, so the result is the first listed slot id, or
     * null when no token is present. Any failure in loading or in either call propagates to the
     * caller.
     */
    protected static Long slotInfo(String dllPksc11) throws Exception {
        PKCS11 p11 = PKCS11.getInstance(dllPksc11, "C_GetFunctionList", null, false);
        // The true argument restricts the list to slots with a token present.
        long[] slots = p11.C_GetSlotList(true);
        // Se devuelve el primer slot con token presente
        for (long sl : slots) {
            p11.C_GetSlotInfo(sl);
            return sl;
        }
        return null;
    }

    /**
     * Writes a "name = " line, a "library = " line and, when a slot is found, a "slot= " line. On
     * Windows the library path is escaped for the config syntax.
     */
    private void writeFile(File f, String name, String lib, boolean slot, String slotId, UserAgent userAgent) throws IOException {
        BufferedWriter out = null;
        boolean isWindows;
        isWindows = false;

        // The JVM's os.name is consulted only when the browser's OS group is UNKNOWN; otherwise
        // isWindows stays false and the group check below decides.
        if (userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.UNKNOWN)) {
            String os = System.getProperty("os.name");
            if (os != null) {
                if (os.toLowerCase().indexOf("win") >= 0) {
                    isWindows = true;
                } else {
                    isWindows = false;
                }
            }
        }

        // The unescaped path is kept for loading the library in slotInfo, since the quoting below
        // only suits the config file syntax.
        String unescapedLib = lib;
        // Si esta en windows se duplican las barras invertidas y se encierra la ruta entre comillas
        if (isWindows || userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.WINDOWS)) {
            // Example: C:\Libs\token.dll becomes "C:\\Libs\\token.dll" with the quotes, as the
            // config file syntax needs on Windows.
            lib = lib.replace("\\", "\\\\");
            lib = "\"" + lib + "\"";
        }

        try {
            // FileWriter truncates the empty file the caller just created, so the file ends up
            // holding only what is written below.
            out = new BufferedWriter(new FileWriter(f));
            out.write("name = " + name);
            out.newLine();
            out.write("library = " + lib);
            out.newLine();
            // The library is loaded here to find a slot. If the probe fails or finds no token, the
            // error is logged and the file simply gets no slot line.
            Long slotIdl = null;
            try {
                slotIdl = slotInfo(unescapedLib);
            } catch (Exception w) {
                logger.log(Level.SEVERE, "Exception ", w);
            }
            if (slotIdl != null) {
                out.write("slot= " + slotIdl);
                out.newLine();
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException ", e);
        } finally {
            // close flushes the buffered text to disk; a failure to close is logged only at INFO
            // level.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.log(Level.INFO, "IOException ", e);
                }
            }
        }
    }

    /**
     * Returns the configured library path for the first keyword found in model, checking Windows
     * keys, then Linux keys, then the MAC keys, which also serve any other OS. Keyword order
     * decides ties, e.g. "Gemalto ACSCryptoMate" yields the gemalto entry. Models with none of the
     * six keywords, such as "Otro", get an empty string.
     */
    public String loadETokenLib(String model, UserAgent userAgent) {

        boolean isLinux,
                isWindows;
        isWindows = false;
        isLinux = false;
        if (userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.UNKNOWN)) {
            String os = System.getProperty("os.name");
            // A blank or null os.name leaves both flags false, so only the user agent group can
            // pick Windows or Linux.
            if (!StringUtils.isBlank(os)) {
                if (os.toLowerCase().indexOf("win") >= 0) {
                    isWindows = true;
                } else {
                    isWindows = false;
                }
                // Example: "Linux" lowercases to "linux", which contains "nux", so isLinux is
                // true. The "aix" test requires index above 0, so a name starting with "aix" does
                // not count.
                isLinux = (os.toLowerCase().indexOf("nix") >= 0 || os.toLowerCase().indexOf("nux") >= 0 || os.toLowerCase().indexOf("aix") > 0);
            }
        }

        // Obtención del archivo de sistema para Windows
        if (isWindows || userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.WINDOWS)) {
            // Entered when the browser reports the Windows group, or when the group is UNKNOWN and
            // os.name contains "win".
            if (model.contains("Aladdin")) {
                return cfgUtil.getValue("LIB_ALADDIN_WIN");
            }

            if (model.contains("SafeNet")) {
                return cfgUtil.getValue("LIB_SAFENET_WIN");
            }

            if (model.contains("ePass2003")) {
                return cfgUtil.getValue("LIB_EPASS2003_WIN");
            }

            if (model.contains("ePass3003Auto")) {
                return cfgUtil.getValue("LIB_EPASS3003_WIN");
            }

            if (model.contains("Gemalto")) {
                return cfgUtil.getValue("LIB_GEMALTO_WIN");
            }

            if (model.contains("ACSCryptoMate")) {
                return cfgUtil.getValue("LIB_ACSCryptoMate_WIN");
            }
        }

        // Obtención del archivo de sistema para Linux
        if (isLinux || userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.LINUX)) {
            // Entered for the Linux group, or for an UNKNOWN group whose os.name passed the test
            // above.
            if (model.contains("Aladdin")) {
                return cfgUtil.getValue("LIB_ALADDIN_LIN");
            }
            if (model.contains("SafeNet")) {
                return cfgUtil.getValue("LIB_SAFENET_LIN");
            }
            if (model.contains("ePass2003")) {
                return cfgUtil.getValue("LIB_EPASS2003_LIN");
            }
            if (model.contains("ePass3003Auto")) {
                return cfgUtil.getValue("LIB_EPASS3003_LIN");
            }
            if (model.contains("Gemalto")) {
                return cfgUtil.getValue("LIB_GEMALTO_LIN");
            }
            if (model.contains("ACSCryptoMate")) {
                return cfgUtil.getValue("LIB_ACSCryptoMate_LIN");
            }
        }

        // Obtención del archivo de sistema para MAC
        if (model.contains("Aladdin")) {
            // These keywords are the same as above, so a Windows or Linux model that reaches here
            // matches none of them and falls through to the empty string.
            return cfgUtil.getValue("LIB_ALADDIN_MAC");
        }
        if (model.contains("SafeNet")) {
            return cfgUtil.getValue("LIB_SAFENET_MAC");
        }
        if (model.contains("ePass2003")) {
            return cfgUtil.getValue("LIB_EPASS2003_MAC");
        }
        if (model.contains("ePass3003Auto")) {
            return cfgUtil.getValue("LIB_EPASS3003_MAC");
        }
        if (model.contains("Gemalto")) {
            return cfgUtil.getValue("LIB_GEMALTO_MAC");
        }
        if (model.contains("ACSCryptoMate")) {
            return cfgUtil.getValue("LIB_ACSCryptoMate_MAC");
        }
        // Empty means no library is known for this model; callers get no exception.
        return "";
    }

    /**
     * Tries the numbered eTokenN.cfg files first and returns the first KeyStore that loads.
     * Otherwise it rebuilds the six built-in model providers, keeps the last eligible one and
     * loads its KeyStore with ksPass as the PIN. activeProvider must not be null; an empty string
     * accepts any provider. A wrong PIN becomes StoreInvalidPasswordException, and having no
     * devices becomes DriverException.
     */
    public KeyStore loadTokenKeyStore(String ksPass, UserAgent userAgent, String activeProvider) throws Exception {

        System.out.println("userAgent---> " + userAgent);
        System.out.println("activeProvider---> " + activeProvider);

        File f;
        boolean hayMod = false;
        int i, numProviders;
        numProviders = 0;

        String temp = System.getProperty(property);
        if (!temp.endsWith(pathSeparator)) {
            temp += pathSeparator;
        }

        // Scanning stops at the first missing index, so with eToken1.cfg and eToken3.cfg only
        // eToken1 is read.
        i = 1;
        // Revisamos la cantidad de archivos de configuracion etoken que hay.
        do {
            String name = eToken + i;
            String configFilePath = temp + eToken + i + ".cfg";
            i++;
            f = new File(configFilePath);
            if (f.exists()) {
                // The old provider is removed first, so the lookup below finds none and the
                // provider is rebuilt from the current file contents.
                Security.removeProvider("SunPKCS11-" + name);
                SunPKCS11 sunPKCS11eToken;
                if (Security.getProvider("SunPKCS11-" + name) == null) {
                    String path;
                    try {
                        // The canonical path is preferred; if resolving it fails, the path as
                        // built is used instead.
                        path = f.getCanonicalPath();
                    } catch (Exception w) {
                        path = f.getPath();
                    }
                    try {
                        // configure on the base SunPKCS11 provider returns a new provider set up
                        // from the file. A ProviderException, e.g. when the library cannot load,
                        // skips this file.
                        sunPKCS11eToken = (SunPKCS11) Security.getProvider("SunPKCS11").configure(path);
                        Security.addProvider(sunPKCS11eToken);
                    } catch (ProviderException pe) {
                        sunPKCS11eToken = null;
                    }
                } else {
                    sunPKCS11eToken = (SunPKCS11) Security.getProvider("SunPKCS11-" + name);
                }
                if (sunPKCS11eToken != null) {
                    // Any numbered file that yields a provider is enough to suppress the "no
                    // devices installed" error later on, even if no KeyStore loads from it.
                    hayMod = true;
                    Provider prov;
                    prov = Security.getProvider("SunPKCS11-" + name);
                    numProviders++;
                    // A provider with no services offers no KeyStore, so it is skipped.
                    if (!prov.getServices().isEmpty()) {
                        KeyStore keyStore = null;
                        try {
                            // An empty activeProvider accepts any provider; otherwise only the
                            // provider with exactly that name is loaded. When the names do not
                            // match, the scan goes on with the next file and the built-in models.
                            if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                                keyStore = KeyStore.getInstance("PKCS11", prov);
                                keyStore.load(null, ksPass.toCharArray());
                            }
                        } catch (Exception ioEx) {
                            // A wrong PIN reaches here as an exception caused by
                            // UnrecoverableKeyException or FailedLoginException. It is turned into
                            // StoreInvalidPasswordException with the localized message. Any other
                            // failure is only logged: a KeyStore that was created is still
                            // returned, and when none was the scan goes on.
                            if (ioEx.getCause() instanceof UnrecoverableKeyException
                                    || ioEx.getCause() instanceof FailedLoginException) {
                                throw new StoreInvalidPasswordException(msgUtil.getValue("MSG_CONTRASENIA_INVALIDA"));
                            }
                            logger.log(Level.SEVERE, "Exception ", ioEx);
                        }
                        if (keyStore != null) {
                            return keyStore;
                        }
                    }
                }
            }
        } while (f.exists());

        // Removing these first matters because Security.addProvider does not replace a provider
        // that is already installed under the same name, so the fresh instances below would
        // otherwise not be added.
        Security.removeProvider("SunPKCS11-aladdin");
        Security.removeProvider("SunPKCS11-safenet");
        Security.removeProvider("SunPKCS11-epass2003");
        Security.removeProvider("SunPKCS11-epass3003");
        Security.removeProvider("SunPKCS11-gemalto");
        Security.removeProvider("SunPKCS11-aCSCryptoMate");

        PKCS11 sunPKCSAlladin;
        PKCS11 sunPKCSSafenet;
        PKCS11 sunPKCSEpass2003;
        PKCS11 sunPKCSEpass3003auto;
        PKCS11 sunPKCSGemalto;
        PKCS11 sunPKCSACSCryptoMate;

        // Verificamos los distintos modelos de etoken mediante los cuales podemos verificar el certificado
        // Si se encuentra generamos el archivo de configuracion
        PKCS11ConfigFile f2 = new PKCS11ConfigFile(cfgUtil);
        // Each model gets a new PKCS11ConfigFile writing temp/<name>.cfg. A non-null result counts
        // as that model being present.
        String configFilePathAladdin = temp + "aladdin.cfg";
        sunPKCSAlladin = f2.createConfigFile(configFilePathAladdin, "aladdin", userAgent);

        f2 = new PKCS11ConfigFile(cfgUtil);
        String configFilePathSafenet = temp + "safenet.cfg";
        sunPKCSSafenet = f2.createConfigFile(configFilePathSafenet, "safenet", userAgent);

        f2 = new PKCS11ConfigFile(cfgUtil);
        String configFilePathEPass2003 = temp + "epass2003.cfg";
        sunPKCSEpass2003 = f2.createConfigFile(configFilePathEPass2003, "epass2003", userAgent);

        f2 = new PKCS11ConfigFile(cfgUtil);
        String configFilePathEPass3003 = temp + "epass3003.cfg";
        sunPKCSEpass3003auto = f2.createConfigFile(configFilePathEPass3003, "epass3003", userAgent);

        f2 = new PKCS11ConfigFile(cfgUtil);
        String configFilePathGemalto = temp + "gemalto.cfg";
        sunPKCSGemalto = f2.createConfigFile(configFilePathGemalto, "gemalto", userAgent);

        f2 = new PKCS11ConfigFile(cfgUtil);
        String configFilePathCryptoMate = temp + "aCSCryptoMate.cfg";
        sunPKCSACSCryptoMate = f2.createConfigFile(configFilePathCryptoMate, "aCSCryptoMate", userAgent);

        // Thrown only when no numbered file produced a provider and every one of the six model
        // checks returned null.
        if (!hayMod && sunPKCSAlladin == null && sunPKCSSafenet == null && sunPKCSEpass2003 == null && sunPKCSEpass3003auto == null && sunPKCSGemalto == null && sunPKCSACSCryptoMate == null) {
            throw new DriverException("No se han encontrado dispositivos instalados");
        }

        SunPKCS11 sunPKCS11;
        KeyStore keyStore = null;
        Provider prov;
        Provider provConect = null;

        // Each model that was found is registered as a provider. When several qualify, the last
        // one in this order wins provConect: aladdin, safenet, epass2003, epass3003, gemalto,
        // aCSCryptoMate. Failures to register are logged and skipped.
        if (sunPKCSAlladin != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathAladdin);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-aladdin");
                if (prov != null) {
                    // Example: with activeProvider "SunPKCS11-safenet", this aladdin provider is
                    // not chosen, while the safenet block below is.
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        if (sunPKCSSafenet != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathSafenet);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-safenet");
                if (prov != null) {
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        if (sunPKCSEpass2003 != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathEPass2003);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-epass2003");
                if (prov != null) {
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        if (sunPKCSEpass3003auto != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathEPass3003);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-epass3003");
                if (prov != null) {
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        if (sunPKCSGemalto != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathGemalto);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-gemalto");
                if (prov != null) {
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        if (sunPKCSACSCryptoMate != null) {
            try {
                sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePathCryptoMate);
                Security.addProvider(sunPKCS11);
                prov = Security.getProvider("SunPKCS11-aCSCryptoMate");
                if (prov != null) {
                    if (activeProvider.equals(prov.getName()) || activeProvider.equals("")) {
                        if (!prov.getServices().isEmpty()) {
                            provConect = prov;
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception ", e);
            }
        }

        // Only the chosen provider is logged into. A wrong PIN is rethrown as
        // StoreInvalidPasswordException; other failures are logged, and keyStore is returned as it
        // stands, null if getInstance failed.
        if (provConect != null) {
            try {
                keyStore = KeyStore.getInstance("PKCS11", provConect);
                keyStore.load(null, ksPass.toCharArray());
            } catch (Exception ioEx) {
                logger.log(Level.SEVERE, "Exception ", ioEx);
                if (ioEx.getCause() instanceof UnrecoverableKeyException
                        || ioEx.getCause() instanceof FailedLoginException) {
                    throw new StoreInvalidPasswordException(msgUtil.getValue("MSG_CONTRASENIA_INVALIDA"));
                }
            }
        } else {
            // Devices were installed but none registered with services under the requested name.
            throw new DriverException("No se han encontrado dispositivos conectados");
        }

        return keyStore;
    }

    /**
     * handle leaves every callback it receives untouched and supplies no values.
     */
    class MyCallbackHandler implements CallbackHandler {

        @Override
        public void handle(Callback[] callbacks)
                throws IOException, UnsupportedCallbackException {

        }
    }

    /**
     * A missing file throws from the FileInputStream constructor. A wrong password or a bad
     * format is logged and returns null.
     */
    public KeyStore loadPKCS12KeyStore(String ksPass, String pathKeystore) throws Exception {
        File f = new File(pathKeystore);
        InputStream inStream = new FileInputStream(f);
        try {
            KeyStore keyStorePKCS12 = KeyStore.getInstance("PKCS12");
            // ksPass is also the integrity password of the file. Any exception inside this try,
            // including a null ksPass, ends in null rather than a throw.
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

    /**
     * Returns the last provider with services found in this order: numbered eToken providers, then
     * aladdin, safenet, epass2003, epass3003auto, gemalto, aCSCryptoMate. Returns null when none
     * is registered. It only reads the Security list and never registers providers itself.
     */
    public Provider getActiveProvider() {
        File f;

        // Revisamos la cantidad de archivos de configuracion etoken que hay.
        int i = 1;
        Provider prov;
        Provider provConect = null;
        String temp = System.getProperty(property);
        if (!temp.endsWith(pathSeparator)) {
            temp += pathSeparator;
        }
        // Stops at the first missing eTokenN.cfg, as in loadTokenKeyStore, so providers behind a
        // gap in the numbering are not seen.
        do {
            String name = eToken + i;
            String configFilePath = temp + eToken + i + ".cfg";
            i++;
            f = new File(configFilePath);
            if (f.exists()) {
                if (Security.getProvider("SunPKCS11-" + name) != null) {
                    prov = Security.getProvider("SunPKCS11-" + name);
                    if (!prov.getServices().isEmpty()) {
                        provConect = prov;
                    }
                }
            }
        } while (f.exists());

        // Each later match overwrites provConect, so a built-in model provider takes precedence
        // over any numbered eToken provider.
        if (Security.getProvider("SunPKCS11-aladdin") != null) {
            prov = Security.getProvider("SunPKCS11-aladdin");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }

        if (Security.getProvider("SunPKCS11-safenet") != null) {
            prov = Security.getProvider("SunPKCS11-safenet");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }

        if (Security.getProvider("SunPKCS11-epass2003") != null) {
            prov = Security.getProvider("SunPKCS11-epass2003");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }
        if (Security.getProvider("SunPKCS11-epass3003auto") != null) {
            prov = Security.getProvider("SunPKCS11-epass3003auto");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }
        if (Security.getProvider("SunPKCS11-gemalto") != null) {
            prov = Security.getProvider("SunPKCS11-gemalto");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }
        if (Security.getProvider("SunPKCS11-gemalto") != null) {
            prov = Security.getProvider("SunPKCS11-gemalto");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }

        if (Security.getProvider("SunPKCS11-aCSCryptoMate") != null) {
            prov = Security.getProvider("SunPKCS11-aCSCryptoMate");
            if (!prov.getServices().isEmpty()) {
                provConect = prov;
            }
        }
        return provConect;
    }

    /**
     * Counts registered providers with non-empty services among the numbered eToken names and the
     * model names checked below. Nothing is registered here, so before loadTokenKeyStore runs the
     * count reflects only what the Security list already holds.
     */
    public int getNumProviders() {
        File f;
        Provider prov = null;
        int activeProviders;
        activeProviders = 0;
        String temp = System.getProperty(property);
        if (!temp.endsWith(pathSeparator)) {
            temp += pathSeparator;
        }

        int i = 1;
        // Revisamos la cantidad de archivos de configuracion etoken que hay.
        do {
            String name = eToken + i;
            String configFilePath = temp + eToken + i + ".cfg";
            i++;
            f = new File(configFilePath);
            if (f.exists()) {
                if (Security.getProvider("SunPKCS11-" + name) != null) {
                    prov = Security.getProvider("SunPKCS11-" + name);
                    if (!prov.getServices().isEmpty()) {
                        activeProviders++;
                    }
                }
            }
        } while (f.exists());

        if (Security.getProvider("SunPKCS11-aladdin") != null) {
            prov = Security.getProvider("SunPKCS11-aladdin");
            if (!prov.getServices().isEmpty()) {
                activeProviders++;
            }
        }

        if (Security.getProvider("SunPKCS11-safenet") != null) {
            prov = Security.getProvider("SunPKCS11-safenet");
            if (!prov.getServices().isEmpty()) {
                activeProviders++;
            }
        }
        if (Security.getProvider("SunPKCS11-epass2003") != null) {
            prov = Security.getProvider("SunPKCS11-epass2003");
            if (!prov.getServices().isEmpty()) {
                activeProviders++;
            }
        }
        if (Security.getProvider("SunPKCS11-epass3003auto") != null) {
            prov = Security.getProvider("SunPKCS11-epass3003auto");
            if (!prov.getServices().isEmpty()) {
                activeProviders++;
            }
        }
        if (Security.getProvider("SunPKCS11-aCSCryptoMate") != null) {
            prov = Security.getProvider("SunPKCS11-aCSCryptoMate");
            if (!prov.getServices().isEmpty()) {
                activeProviders++;
            }
        }

        return activeProviders;
    }

    /**
     * Looks only directly inside each filesystem root, not in subfolders, and returns the first
     * match in listRoots order. For example, D:\ is searched only if C:\ had none. Returns null
     * when nothing matches or no roots are listed.
     */
    public File buscarArchivoConfiguracion(String nombre) {
        File[] roots = File.listRoots();
        File etokenConfig = null;
        FilenameFilter filter;
        File[] files;
        if (roots != null) {

            filter = new SofisFilenameFilter(nombre);

            for (int i = 0; i < roots.length && etokenConfig == null; i++) {

                // listFiles returns null for a root it cannot read, e.g. an empty drive, and such
                // roots are skipped.
                files = roots[i].listFiles(filter);
                if (files != null && files.length > 0) {
                    etokenConfig = files[0];
                }
            }

        }

        return etokenConfig;
    }

    /**
     * Accepts only an exact, case-sensitive file name match; with a null name it accepts nothing.
     */
    private class SofisFilenameFilter implements FilenameFilter {

        String nombre = null;

        public SofisFilenameFilter(String nombre) {
            if (nombre != null) {
                this.nombre = nombre;
            }
        }

        @Override
        public boolean accept(File dir, String name) {
            return nombre != null && nombre.equals(name);
        }
    }

}
