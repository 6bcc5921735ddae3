/*
 * Holds one expected signer read from JSON, with any unknown properties ignored.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Un firmante esperado del proceso; validarFirmante pide comprobar su número de documento.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetalleFirmanteDTO {

    private String documentoNumero;
    /**
     * A Boolean rather than a boolean, so it stays null when the JSON leaves it out, and unboxing
     * it without a null check would throw.
     */
    private Boolean validarFirmante;

    public String getDocumentoNumero() {
        return documentoNumero;
    }

    public void setDocumentoNumero(String documentoNumero) {
        this.documentoNumero = documentoNumero;
    }

    public Boolean getValidarFirmante() {
        return validarFirmante;
    }

    public void setValidarFirmante(Boolean validarFirmante) {
        this.validarFirmante = validarFirmante;
    }
}
