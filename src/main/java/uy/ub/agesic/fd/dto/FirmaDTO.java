/*
 * Carries the data of one signing run as a Jackson-mapped bean: method, initiating system, time
 * stamping and file type as enums, plus origin, process id, document count, batch flag, state,
 * identifier and security key. Unknown JSON properties are skipped when reading. The date is held
 * as a LocalDateTime but read back as text, and toString leaves out state, identifier and security
 * key.
 */
package uy.ub.agesic.fd.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.enums.SistemaIniciadorEnum;
import uy.ub.agesic.fd.enums.TimeStampingEnum;
import uy.ub.agesic.fd.enums.TipoArchivoEnum;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmaDTO  {

    /**
     * The pattern is 24-hour, so half past three in the afternoon appears as 15:30:00; getFecha
     * formats with the same pattern, so both forms of the date agree.
     */
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private LocalDateTime fecha;
    private MetodoFirmaEnum metodoFirma;
    private SistemaIniciadorEnum sistemaIniciador;
    private TimeStampingEnum timeStamping;
    private TipoArchivoEnum tipoArchivo;
    private String origen;
    private Long procesoFirmaId;
    private Integer cantidadDocumentos;
    private Boolean firmaEnLote;
    private String estado;
    private String identificador;
    private String claveSeguridad;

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

    /**
     * Builds a new formatter on each call and formats the stored value; with no date set, fecha is
     * null and format throws a NullPointerException instead of returning null.
     */
    public String getFecha() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return fecha.format(formatter);
    }

    /**
     * Accepts a LocalDateTime, while getFecha hands back the formatted String.
     */
    public void setFecha(LocalDateTime fecha) {
        this.fecha = fecha;
    }

    public MetodoFirmaEnum getMetodoFirma() {
        return metodoFirma;
    }

    public void setMetodoFirma(MetodoFirmaEnum metodoFirma) {
        this.metodoFirma = metodoFirma;
    }

    public SistemaIniciadorEnum getSistemaIniciador() {
        return sistemaIniciador;
    }

    public void setSistemaIniciador(SistemaIniciadorEnum sistemaIniciador) {
        this.sistemaIniciador = sistemaIniciador;
    }

    public TimeStampingEnum getTimeStamping() {
        return timeStamping;
    }

    public void setTimeStamping(TimeStampingEnum timeStamping) {
        this.timeStamping = timeStamping;
    }

    public TipoArchivoEnum getTipoArchivo() {
        return tipoArchivo;
    }

    public void setTipoArchivo(TipoArchivoEnum tipoArchivo) {
        this.tipoArchivo = tipoArchivo;
    }

    public String getOrigen() {
        return origen;
    }

    public void setOrigen(String origen) {
        this.origen = origen;
    }

    public Integer getCantidadDocumentos() {
        return cantidadDocumentos;
    }

    public void setCantidadDocumentos(Integer cantidadDocumentos) {
        this.cantidadDocumentos = cantidadDocumentos;
    }

    public Boolean getFirmaEnLote() {
        return firmaEnLote;
    }

    public void setFirmaEnLote(Boolean firmaEnLote) {
        this.firmaEnLote = firmaEnLote;
    }

    public Long getProcesoFirmaId() {
        return procesoFirmaId;
    }

    public void setProcesoFirmaId(Long procesoFirmaId) {
        this.procesoFirmaId = procesoFirmaId;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    @Override
    public String toString() {
        // Prints fecha through LocalDateTime.toString, so it shows the ISO form with a T between
        // date and time and drops zero seconds, unlike the pattern of getFecha; null fields print
        // as null.
        return "FirmaDTO{" +
                "fecha=" + fecha +
                ", metodoFirma=" + metodoFirma +
                ", sistemaIniciador=" + sistemaIniciador +
                ", timeStamping=" + timeStamping +
                ", tipoArchivo=" + tipoArchivo +
                ", origen=" + origen +
                ", procesoFirmaId=" + procesoFirmaId +
                ", cantidadDocumentos=" + cantidadDocumentos +
                ", firmaEnLote=" + firmaEnLote +
                '}';
    }
}
