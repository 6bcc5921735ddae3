/*
 * Writes a PKCS#11 configuration file (name, library and optional slot lines) for a named token
 * and finds a native library that loads. Candidate library paths come from a configuration key
 * built from the token name plus an OS suffix, separated by semicolons. For each readable
 * candidate the file is rewritten with that library, and the first one PKCS11.getInstance accepts
 * is returned. The OS comes from the browser user agent, with the os.name property consulted only
 * when the agent's OS group is unknown. When no candidate loads, null is returned and the file
 * keeps whatever was last written.
 */
package uy.ub.agesic.fd.store.pkcs11;

import eu.bitwalker.useragentutils.OperatingSystem;
import eu.bitwalker.useragentutils.UserAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.config.ConfigurationUtil;

public class PKCS11ConfigFile {

    private static final Logger logger = Logger.getLogger(PKCS11ConfigFile.class.getName());
    private ConfigurationUtil cfgUtil;
    /**
     * Separates the candidate library paths inside one configuration value.
     */
    final static String PATHS_SEPARATOR = ";";

    public PKCS11ConfigFile(ConfigurationUtil cfgUtil) {
        this.cfgUtil = cfgUtil;
    }

    public PKCS11 createConfigFile(String path, String token, UserAgent userAgent) throws IOException {

        boolean isWindows = false;

        // isWindows becomes true only when the agent's OS group is UNKNOWN and os.name contains
        // "win"; otherwise the agent's group decides below.
        if (userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.UNKNOWN)) {
            String os = System.getProperty("os.name");
            if (os != null && os.toLowerCase().indexOf("win") >= 0) {
                isWindows = true;
            } else {
                isWindows = false;
            }
        }

        File f = new File(path);
        // If the delete fails, this is only logged: writeFile opens the file with FileWriter,
        // which truncates it, so the new contents still replace the old.
        if (!f.exists()) {
            logger.log(Level.INFO, "Creando archivo de configuración para {0} en {1}", new Object[]{token, path});
            f.createNewFile();
        } else {
            logger.log(Level.INFO, "Eliminando archivo de configuración para {0} en {1}", new Object[]{token, path});
            boolean deleted = f.delete();
            if (deleted) {
                logger.log(Level.INFO, "Creando archivo de configuración para {0} en {1}", new Object[]{token, path});
                f.createNewFile();
            } else {
                logger.log(Level.INFO, "No se pudo eliminar el archivo de configuración para {0} en {1}", new Object[]{token, path});
            }
        }

        if (isWindows || userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.WINDOWS)) {
            // For token "aladdin" the key is "ALADDIN_WIN". Each entry is trimmed, and empty
            // entries (for example from a trailing ";") are skipped.
            String paths = cfgUtil.getValue(token.toUpperCase() + "_WIN");

            for (String dllPath : paths.split(PATHS_SEPARATOR)) {
                dllPath = dllPath.trim();

                if (dllPath.length() > 0) {
                    File flib = new File(dllPath);
                    if (flib.exists() && flib.canRead()) {
                        // The file is written before the library is checked, so a rejected
                        // candidate's library stays in the file until the next readable candidate
                        // overwrites it.
                        writeFile(f, token, dllPath, false, null, userAgent);
                        PKCS11 tokDriver = checkPath(dllPath, token);
                        if (tokDriver != null) {
                            return tokDriver;
                        }
                    }
                }
            }
        } else {
            String paths;

            // Every other case uses the _MAC key, including an UNKNOWN agent group on a host whose
            // os.name has no "win".
            if (userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.LINUX)) {
                paths = cfgUtil.getValue(token.toUpperCase() + "_LIN");
            } else {
                paths = cfgUtil.getValue(token.toUpperCase() + "_MAC");
            }

            for (String dllPath : paths.split(PATHS_SEPARATOR)) {
                dllPath = dllPath.trim();
                if (dllPath.length() > 0) {

                    /**
                     * Es casesensitive, primero se fija como viene, y sino lo
                     * pone en minuscula (inclusive directorios)
                     */
                    File flib = new File(dllPath);
                    if (flib.exists() && flib.canRead()) {
                        writeFile(f, token, dllPath, false, "", userAgent);
                        PKCS11 tokDriver = checkPath(dllPath, token);
                        if (tokDriver != null) {
                            return tokDriver;
                        }
                    } else {
                        // The whole path is lowercased, so "/usr/lib/LibTok.so" is retried as
                        // "/usr/lib/libtok.so".
                        dllPath = dllPath.toLowerCase();
                        flib = new File(dllPath);
                        if (flib.exists() && flib.canRead()) {
                            writeFile(f, token, dllPath, false, "", userAgent);
                            PKCS11 tokDriver = checkPath(dllPath, token);
                            if (tokDriver != null) {
                                return tokDriver;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Loads the library, asks for the slots that have a token present, logs the first slot's info
     * and returns that slot's id. Returns null when the list is empty; load or call errors
     * propagate to the caller.
     */
    protected static Long slotInfo(String dllPksc11) throws Exception {
        PKCS11 p11 = PKCS11.getInstance(dllPksc11, "C_GetFunctionList", null, false);
        long[] slots = p11.C_GetSlotList(true);
        for (long sl : slots) {
            CK_SLOT_INFO info = p11.C_GetSlotInfo(sl);
            logger.log(Level.INFO, "[{0}] Slot info: {1}", new Object[]{dllPksc11, info.toString()});
            return sl;
        }

        return null;
    }

    /**
     * @param f El archivo a crear la configuracion
     * @param name El token a configurar
     * @param lib La librería del token a configurar
     * @param slot Si se debe escribir el slot indicado
     * @param slotId El identificador del slot
     * @param userAgent User agent del navegador
     * @throws IOException
     */
    private void writeFile(File f, String name, String lib, boolean slot, String slotId, UserAgent userAgent) throws IOException {

        boolean isWindows = false;

        if (userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.UNKNOWN)) {
            String os = System.getProperty("os.name");
            if (os != null && os.toLowerCase().indexOf("win") >= 0) {
                isWindows = true;
            } else {
                isWindows = false;
            }
        }

        // The raw path is kept for the native load in slotInfo, while the file gets the escaped,
        // quoted form on Windows. For example, C:\T\x.dll is written as "C:\\T\\x.dll".
        String unescapedLib = lib;
        if (isWindows || userAgent.getOperatingSystem().getGroup().equals(OperatingSystem.WINDOWS)) {
            lib = lib.replace("\\", "\\\\");
            lib = "\"" + lib + "\"";
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(f));

            out.write("name = " + name); //El nombre del token
            out.newLine();
            out.write("library= " + lib); //La librería del token
            out.newLine();

            // A failed slot lookup is only logged; the file still gets its name and library lines.
            Long slotIdl = null;
            try {
                slotIdl = slotInfo(unescapedLib);
            } catch (Exception ex) {
                logger.log(Level.INFO, "No se pudo obtener información del slot para {0}", name);
            }

            // A detected slot wins. The explicit slotId is written only for "aladdin" with slot
            // true, and both calls in this class pass slot false.
            if (slotIdl != null) { //Slot obtenido de la librería
                out.write("slot= " + slotIdl); //El identificador del slot
                out.newLine();

            } else if (slot && name.equalsIgnoreCase("aladdin")) { //La identificación del slot (para el driver de aladdin)
                out.write("slot= " + slotId); //El identificador del slot
                out.newLine();

            }
        } catch (IOException e) {
            // Write errors are logged, not thrown, so createConfigFile still goes on to checkPath
            // with that library.
            logger.log(Level.SEVERE, "IOException ", e);
        } finally {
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
     * Comprobar si un path es valido para obtener el token
     *
     * @param dllPath El path donde está la libreria
     * @param token El token a buscar
     * @return El driver del token en caso de ser valido, o null
     */
    public PKCS11 checkPath(String dllPath, String token) {
        try {
            // Any failure to load the library or resolve C_GetFunctionList gives null, which makes
            // createConfigFile move on to the next candidate.
            PKCS11 p11 = PKCS11.getInstance(dllPath, "C_GetFunctionList", null, false);
            return p11;
        } catch (Exception e) {
            return null;
        }

    }
}
