/*
 * Shared constants: token model labels, an application key, two separator strings and a
 * terms-of-use address. The class cannot be instantiated.
 */
package uy.ub.agesic.fd.config;

/**
 * Clase que contiene las constantes comunes del applet.
 *
 */

public class Constantes {

    public static final String MODELO_ALADDIN = "Aladdin";
    public static final String MODELO_SAFENET = "SafeNet";
    public static final String MODELO_EPASS2003 = "ePass2003";
    public static final String MODELO_EPASS3003AUTO = "ePass3003Auto";
    public static final String MODELO_GEMALTO = "Gemalto";
    public static final String MODELO_ACS_CRYTO_MATE = "ACSCryptoMate";
    public static final String MODELO_OTRO = "Otro";
    public static final String APLICATIVO = "APLICATIVO";

    /**
     * Joined with these two separators, data reads like a#b,c#d: "#" separates fields and ","
     * separates lines.
     */
    public static final String SEPARADOR_CAMPO = "#";
    public static final String SEPARADOR_LINEA = ",";

    public static final String URL_TERMINOS_Y_CONDICIONES = "https://www.gub.uy/agencia-gobierno-electronico-sociedad-informacion-conocimiento/comunicacion/publicaciones/condiciones-uso-firmagubuy";

    /**
     * A private constructor, so the class is used only through its static fields.
     */
    private Constantes() {
    }

}
