package uy.ub.agesic.fd.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import uy.ub.agesic.fd.exceptions.TechnicalException;

/**
 * Configuración de la aplicación, leída de /config/configuration.properties. Una entrada de
 * opciones tiene prioridad sobre el valor del archivo.
 */
public class ConfigurationUtil {

    /**
     * Loaded once, when the class is first used. If the file is missing or unreadable, class
     * initialisation fails with a TechnicalException as the cause.
     */
    private static final Properties configuracion = cargar("/config/configuration.properties");

    private final HashMap<String, String> opciones;

    public ConfigurationUtil(HashMap<String, String> opciones) {
        this.opciones = opciones;
    }

    public String getValue(String key) {
        // A key in opciones wins even when it maps to null. opciones itself may be null.
        if (opciones != null && opciones.containsKey(key)) {
            return opciones.get(key);
        }
        return configuracion.getProperty(key);
    }

    /**
     * Lists only the file's keys; keys that exist only in opciones are not included.
     */
    public Set<String> keySet() {
        return configuracion.stringPropertyNames();
    }

    /**
     * Lee un archivo de propiedades de los recursos en UTF-8.
     */
    static Properties cargar(String recurso) {
        Properties propiedades = new Properties();
        try (InputStream is = ConfigurationUtil.class.getResourceAsStream(recurso)) {
            // A missing resource gives a null stream, so the reader throws NullPointerException,
            // which is wrapped below.
            propiedades.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new TechnicalException(e);
        }
        return propiedades;
    }
}
