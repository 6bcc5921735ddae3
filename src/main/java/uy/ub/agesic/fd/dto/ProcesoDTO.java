/*
 * A mutable bean that Jackson fills in part, while the signing steps set the rest through the
 * setters. Unknown JSON properties are ignored, so extra fields in the input don't stop it from
 * being read.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import uy.ub.agesic.fd.enums.MetodoFirmaEnum;

/**
 * Proceso de firma: los archivos y firmantes que da la plataforma, y los datos que la aplicación
 * reúne para firmar (método, contraseña y ruta del archivo P12).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcesoDTO {

    private List<ArchivosDTO> archivos;
    private MetodoFirmaEnum metodoFirma;
    private String identificador;
    private String claveSeguridad;
    /**
     * This is an Integer, so it is null when absent. catidadFirmasAplicadas below is a primitive
     * int and defaults to 0 instead, so a freshly read process with neither field gives null
     * expected signers and 0 applied.
     */
    private Integer cantidadFirmantes;
    private int catidadFirmasAplicadas;
    /**
     * The setter stores the caller's list itself, so later changes to that list show through the
     * getter.
     */
    private List<DetalleFirmanteDTO> detalleFirmantes;
    private String password;
    /**
     * Set only through setPath, and nothing here checks that it names an existing file.
     */
    private String path;

    public List<ArchivosDTO> getArchivos() {
        return archivos;
    }

    public void setArchivos(List<ArchivosDTO> archivos) {
        this.archivos = archivos;
    }

    public MetodoFirmaEnum getMetodoFirma() {
        return metodoFirma;
    }

    public void setMetodoFirma(MetodoFirmaEnum metodoFirma) {
        this.metodoFirma = metodoFirma;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getClaveSeguridad() {
        return claveSeguridad;
    }

    public void setClaveSeguridad(String claveSeguridad) {
        this.claveSeguridad = claveSeguridad;
    }

    public Integer getCantidadFirmantes() {
        return cantidadFirmantes;
    }

    public void setCantidadFirmantes(Integer cantidadFirmantes) {
        this.cantidadFirmantes = cantidadFirmantes;
    }

    public int getCatidadFirmasAplicadas() {
        return catidadFirmasAplicadas;
    }

    public void setCatidadFirmasAplicadas(int catidadFirmasAplicadas) {
        this.catidadFirmasAplicadas = catidadFirmasAplicadas;
    }

    public List<DetalleFirmanteDTO> getDetalleFirmantes() {
        return detalleFirmantes;
    }

    public void setDetalleFirmantes(List<DetalleFirmanteDTO> detalleFirmantes) {
        this.detalleFirmantes = detalleFirmantes;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
