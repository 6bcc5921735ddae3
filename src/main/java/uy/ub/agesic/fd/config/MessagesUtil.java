package uy.ub.agesic.fd.config;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Mensajes de la aplicación, leídos de /config/messages_LOCALE.properties. Una entrada de
 * opciones tiene prioridad sobre el mensaje del archivo; una clave sin mensaje se devuelve tal
 * cual.
 */
public class MessagesUtil {

    private static final String LOCALE_POR_DEFECTO = "es";

    private final HashMap<String, String> opciones;
    private Properties mensajes;

    public MessagesUtil(HashMap<String, String> opciones) {
        this.opciones = opciones;
        // Messages are Spanish until setLocale is called.
        setLocale(LOCALE_POR_DEFECTO);
    }

    public void setLocale(String locale) {
        // An unknown locale has no file and throws, and the previous messages stay in place.
        mensajes = ConfigurationUtil.cargar("/config/messages_" + locale + ".properties");
    }

    public String getValue(String key) {
        if (opciones != null && opciones.containsKey(key)) {
            return opciones.get(key);
        }
        // A missing key returns the key itself, so this is null only when opciones maps the key to
        // null.
        return mensajes.getProperty(key, key);
    }

    public int getIntValue(String key) {
        // Throws NumberFormatException for non-numeric text, including a missing key that comes
        // back as itself.
        return Integer.parseInt(getValue(key).trim());
    }

    public Set<String> keySet() {
        return mensajes.stringPropertyNames();
    }
}
