/*
 * Signing methods, one of which ProcesoDTO.metodoFirma holds.
 */
package uy.ub.agesic.fd.enums;

public enum MetodoFirmaEnum {
    CEDULA, TOKEN_ABITAB, TOKEN_CORREO, P12
}
