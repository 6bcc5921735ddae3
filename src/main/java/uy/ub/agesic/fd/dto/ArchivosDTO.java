/*
 * One file of a process as read from JSON: an identifier and a name, both plain strings that stay
 * null when the JSON leaves them out.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchivosDTO {

    private String identificadorArchivo;
    private String nombre;

    public String getIdentificadorArchivo() {
        return identificadorArchivo;
    }

    public void setIdentificadorArchivo(String identificadorArchivo) {
        this.identificadorArchivo = identificadorArchivo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
