/*
 * Holds the string keys under which the signing client's settings are named. The keys cover
 * security code, transaction, signature method, timestamping, OCSP and CRL checking, trust store,
 * web-service timeouts, buttons, per-OS PKCS#11 token libraries and names, images, proxy-like
 * connection data and statistics flags. The class carries only key names, never the settings'
 * values, and it cannot be instantiated.
 */
package uy.ub.agesic.fd.config;

public class AppletParams {

    // Validacion

    public static final String PARAM_CODIGO_SEGURIDAD = "CODIGO_SEGURIDAD";
    public static final String PARAM_ID_TRANSACCION = "ID_TRANSACCION";
    public static final String PARAM_METODO_FIRMA = "METODO_FIRMA";
    public static final String PARAM_UPDATE_URL = "UPDATE_URL";
    /**
     * Has the same value as PARAM_TIPO_DOCUMENTO below, so either name refers to one and the same
     * key.
     */
    public static final String PARAM_TIPO_DOCUMENTOS = "TIPO_DOCUMENTO";

    public static final String PARAM_USER_DATA = "USER_DATA";
    public static final String PARAM_DOCUMENTO_VISIBLE = "DOCUMENTO_VISIBLE";
    public static final String PARAM_LOCALE = "LOCALE";
    public static final String PARAM_USUARIO_DOCUMENTO = "USUARIO_DOCUMENTO";
    public static final String PARAM_USUARIO_DOCUMENTO_FIRMADO = "USUARIO_DOCUMENTO_FIRMADO";
    public static final String PARAM_URL_OK_POST = "URL_OK_POST";
    public static final String PARAM_TIPO_FIRMA = "TIPO_FIRMA";
    public static final String PARAM_ARCHIVO_HABILITADO = "ARCHIVO_HABILITADO";
    /**
     * Key for a switch that is separate from PARAM_CODIGO_SEGURIDAD; the first key names the
     * security code and this one names whether it is checked.
     */
    public static final String PARAM_VALIDAR_CODIGO_SEGURIDAD = "VALIDAR_CODIGO_SEGURIDAD";

    public static final String PARAM_TIPO_DOCUMENTO = "TIPO_DOCUMENTO";
    public static final String PARAM_AGESIC_FIRMA_WS = "AGESIC_FIRMA_WS";

    /**
     * Timestamp authority settings: an on/off flag, the service URL and credentials. The password
     * key's string is "TSA_PASSWORD", not "TSA_PASS".
     */
    public static final String PARAM_TSA_ENABLED = "TSA_ENABLED";
    public static final String PARAM_STORE = "STORE";
    public static final String PARAM_TSA_URL = "TSA_URL";
    public static final String PARAM_TSA_USER = "TSA_USER";
    public static final String PARAM_TSA_PASS = "TSA_PASSWORD";

    /**
     * Settings for checking certificate revocation online through OCSP: an enable flag and a
     * fallback responder URL.
     */
    public static final String PARAM_OCSP_ENABLED = "OCSP_ENABLED";
    public static final String PARAM_OCSP_DEFAULT_URL = "OCSP_DEFAULT_URL";

    public static final String PARAM_CA_ROOT_VALIDATION_ENABLE = "CA_ROOT_VALIDATION_ENABLE";
    public static final String PARAM_KEYSTORE_TRUSTORE_PASS = "KEYSTORE_TRUSTORE_PASS";
    /**
     * Unlike its neighbours, this constant has no PARAM_ prefix, but its value follows the same
     * plain upper-case pattern.
     */
    public static final String KEYSTORE_TRUSTORE_NAME = "KEYSTORE_TRUSTORE_NAME";

    public static final String PARAM_USER_VALIDATION_ENABLE = "USER_VALIDATION_ENABLE";

    /**
     * Settings for revocation checking through certificate revocation lists, with a fallback list
     * URL.
     */
    public static final String PARAM_CRL_ENABLED = "CRL_ENABLED";
    public static final String PARAM_CRL_DEFAULT_URL = "CRL_DEFAULT_URL";

    public static final String PARAM_MTOM = "MTOM";
    public static final String PARAM_LOGGING_HANDLER = "LOGGING_HANDLER";

    public static final String PARAM_PDFSIGNATURE_APPEARANCE_ENABLED = "PDFSIGNATURE_APPEARANCE_ENABLED";

    /**
     * The two timeout keys are distinct, one for the request and one for the connection, so each
     * can be set on its own.
     */
    public static final String PARAM_WS_REQUEST_TIMEOUT = "WS_REQUEST_TIMEOUT";
    public static final String PARAM_WS_CONNECT_TIMEOUT = "WS_CONNECT_TIMEOUT";

    // BOTONES
    public static final String PARAM_SHOW_CONTINUE = "SHOW_CONTINUE";
    /**
     * Keys that control which action buttons appear and whether the flow continues without a
     * click.
     */
    public static final String PARAM_SHOW_CLOSE = "SHOW_CLOSE";
    public static final String PARAM_AUTO_CONTINUE = "AUTO_CONTINUE";

    // LIB - PKCS#11 interface
    public static final String PARAM_LIB_ALADDIN_WIN = "LIB_ALADDIN_WIN";
    /**
     * Each token model has one library key per operating system, with the suffix _WIN, _LIN or
     * _MAC. Gemalto has only Windows and Linux keys.
     */
    public static final String PARAM_LIB_ALADDIN_LIN = "LIB_ALADDIN_LIN";
    public static final String PARAM_LIB_ALADDIN_MAC = "LIB_ALADDIN_MAC";

    public static final String PARAM_LIB_SAFENET_WIN = "LIB_SAFENET_WIN";
    public static final String PARAM_LIB_SAFENET_LIN = "LIB_SAFENET_LIN";
    public static final String PARAM_LIB_SAFENET_MAC = "LIB_SAFENET_MAC";

    public static final String PARAM_LIB_EPASS2003_WIN = "LIB_EPASS2003_WIN";
    public static final String PARAM_LIB_EPASS2003_LIN = "LIB_EPASS2003_LIN";
    public static final String PARAM_LIB_EPASS2003_MAC = "LIB_EPASS2003_MAC";

    public static final String PARAM_LIB_EPASS3003_WIN = "LIB_EPASS3003_WIN";
    public static final String PARAM_LIB_EPASS3003_LIN = "LIB_EPASS3003_LIN";
    public static final String PARAM_LIB_EPASS3003_MAC = "LIB_EPASS3003_MAC";

    public static final String PARAM_LIB_GEMALTO_WIN = "LIB_GEMALTO_WIN";
    public static final String PARAM_LIB_GEMALTO_LIN = "LIB_GEMALTO_LIN";

    // NOMBRES - PKCS#11 interface
    public static final String PARAM_ALADDIN_WIN = "ALADDIN_WIN";
    /**
     * These keys follow the same model and OS pattern as the LIB_ keys above but lack the LIB_
     * prefix, so the two groups never collide.
     */
    public static final String PARAM_ALADDIN_LIN = "ALADDIN_LIN";
    public static final String PARAM_ALADDIN_MAC = "ALADDIN_MAC";

    public static final String PARAM_SAFENET_WIN = "SAFENET_WIN";
    public static final String PARAM_SAFENET_LIN = "SAFENET_LIN";
    public static final String PARAM_SAFENET_MAC = "SAFENET_MAC";

    public static final String PARAM_EPASS2003_WIN = "EPASS2003_WIN";
    public static final String PARAM_EPASS2003_LIN = "EPASS2003_LIN";
    public static final String PARAM_EPASS2003_MAC = "EPASS2003_MAC";

    public static final String PARAM_EPASS3003_WIN = "EPASS3003_WIN";
    public static final String PARAM_EPASS3003_LIN = "EPASS3003_LIN";
    public static final String PARAM_EPASS3003_MAC = "EPASS3003_MAC";

    public static final String PARAM_GEMALTO_WIN = "GEMALTO_WIN";
    /**
     * As with the library keys, Gemalto has no _MAC entry here.
     */
    public static final String PARAM_GEMALTO_LIN = "GEMALTO_LIN";
    
    //Images 
    public static final String PARAM_IMAGE_ORG = "IMAGE_ORG";
    public static final String PARAM_IMAGE_AGESIC = "IMAGE_AGESIC";
    /**
     * Keys for the image size; _W and _H are the width and the height.
     */
    public static final String PARAM_IMAGE_AGESIC_ORG_W = "IMAGE_AGESIC_ORG_W";
    public static final String PARAM_IMAGE_AGESIC_ORG_H = "IMAGE_AGESIC_ORG_H";

    //Applet Params
    public static final String FIRMAGUBUY_URL = "FIRMAGUBUY_URL";
    /**
     * These keys carry no PARAM_ prefix. WINDOWS, LINUX and MAC are bare OS keys, separate from
     * the per-token OS keys above.
     */
    public static final String VERSION = "VERSION";
    public static final String WINDOWS = "WINDOWS";
    public static final String LINUX = "LINUX";
    public static final String MAC = "MAC";
    public static final String PREFERENCES = "PREFERENCES";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String USER = "USER";
    public static final String PASS = "PASS";
    
    //Estadísticas
    public static final String AUTORIZO_ENVIO_ESTADISTICAS = "AUTORIZO_ENVIO_ESTADISTICAS";
    /**
     * Flags that record the user's consent to statistics, whether they already answered, and
     * statistics still waiting to be sent.
     */
    public static final String YA_INGRESO_RESPUESTA_ESTADISTICAS = "YA_INGRESO_RESPUESTA_ESTADISTICAS";
    public static final String ESTADISTICAS_PENDIENTES = "ESTADISTICAS_PENDIENTES";
    
    /**
     * A private constructor keeps the class from being instantiated, so it is used only through
     * its static fields.
     */
    private AppletParams() {
    }

}
