package uy.ub.agesic.fd.utils;

/**
 * Sistema operativo de esta máquina, según las propiedades de la JVM.
 */
public class OSValidator {

    private OSValidator() {
    }

    /**
     * "WINDOWS", "MAC" o "LINUX" (cualquier otro sistema se trata como LINUX).
     */
    public static String getOperatingSystem() {
        // Lower-cased so "Windows 10" matches "win". A name containing neither string, such as
        // FreeBSD, yields LINUX.
        String nombre = getOSName().toLowerCase();
        if (nombre.contains("win")) {
            return "WINDOWS";
        }
        return nombre.contains("mac") ? "MAC" : "LINUX";
    }

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }
}
