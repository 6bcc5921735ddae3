/*
 * Initiating system values; Programa.parametros writes EXTERNOS into its files.
 */
package uy.ub.agesic.fd.enums;

public enum SistemaIniciadorEnum {
    APLICATIVO, EXTERNOS
}
