/*
 * A lazily created, process-wide single instance that holds the shared state of a signing run.
 * That state covers the process DTO, the input and signed file lists, messages, configuration,
 * options, the available certificates and the chosen one, the incoming parameters, the browser
 * user agent, paths and the last JavaFX action event. Callers reach it only through getInstance(),
 * then read and replace fields through plain getters and setters. Getters hand back the stored
 * reference itself, so changing a returned list changes what every other caller sees. Nothing is
 * synchronized, and every field except uuid and msgUtil stays null until its setter runs.
 */
package uy.ub.agesic.fd.holder;

import eu.bitwalker.useragentutils.UserAgent;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javafx.event.ActionEvent;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * <p>Holder de estados generales del proceso</p>
 *
 */
public class ProcesoHolder {
    private ProcesoDTO proceso;
    /**
     * Files to be processed, kept apart from sofisFilesSigned. The two lists are set independently
     * and nothing here keeps them the same size or in step.
     */
    private List<SofisFile> sofisFile;
    private List<SofisFile> sofisFilesSigned;
    private MensajesDTO mensajes;
    private ConfigurationUtil cfgUtil;
    /**
     * Explicitly null until setOpciones is called, so readers of getOpciones() must handle null.
     */
    private HashMap<String, String> opciones = null;
    private List<SofisCertificate> certificates;
    /**
     * Nothing here checks that the selected certificate is one of the elements in certificates.
     */
    private SofisCertificate certificateSeleceted;

    private String paremeterIdentifier;
    private String paremeterPassword;
    private String paremeterUrl;
    /**
     * Signing method chosen from MetodoFirmaEnum; it stays null until setParemeterMetodo runs.
     */
    private MetodoFirmaEnum paremeterMetodo;
    private String paremeterSistema;
    private UserAgent userAgent = null;
    private String userHomePath = null;
    private String directorySignedFiles;
    /**
     * Final and assigned once in the constructor. Because only one instance exists, the value
     * stays the same for the life of the loaded class.
     */
    private final String uuid;
    private ActionEvent event;

    /**
     * Valor por defecto para usar
     */
    MessagesUtil msgUtil = new MessagesUtil(null);

    /**
     * Private so getInstance() is the only way to get an object; it is also the only place the
     * random UUID string is generated.
     */
    private ProcesoHolder() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Initialization-on-demand holder: the JVM initializes this nested class, and so builds the
     * instance, only on the first getInstance() call. Class initialization runs once and is
     * thread-safe, so concurrent first calls still get one object.
     */
    private static class SingletonHolder {
        public final static ProcesoHolder instance = new ProcesoHolder();
    }

    public static ProcesoHolder getInstance() {
        return SingletonHolder.instance;
    }

    public ProcesoDTO getProceso() {
        return proceso;
    }

    public void setProceso(ProcesoDTO proceso) {
        this.proceso = proceso;
    }

    public List<SofisFile> getSofisFile() {
        return sofisFile;
    }

    public void setSofisFile(List<SofisFile> sofisFile) {
        this.sofisFile = sofisFile;
    }

    public MensajesDTO getMensajes() {
        return mensajes;
    }

    public void setMensajes(MensajesDTO mensajes) {
        this.mensajes = mensajes;
    }

    public ConfigurationUtil getCfgUtil() {
        return cfgUtil;
    }

    public void setCfgUtil(ConfigurationUtil cfgUtil) {
        this.cfgUtil = cfgUtil;
    }

    public HashMap<String, String> getOpciones() {
        return opciones;
    }

    public void setOpciones(HashMap<String, String> opciones) {
        this.opciones = opciones;
    }

    public List<SofisCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<SofisCertificate> certificates) {
        this.certificates = certificates;
    }

    public SofisCertificate getCertificateSeleceted() {
        return certificateSeleceted;
    }

    public void setCertificateSeleceted(SofisCertificate certificateSeleceted) {
        this.certificateSeleceted = certificateSeleceted;
    }

    public List<SofisFile> getSofisFilesSigned() {
        return sofisFilesSigned;
    }

    public void setSofisFilesSigned(List<SofisFile> sofisFilesSigned) {
        this.sofisFilesSigned = sofisFilesSigned;
    }

    public String getParemeterIdentifier() {
        return paremeterIdentifier;
    }

    public void setParemeterIdentifier(String paremeterIdentifier) {
        this.paremeterIdentifier = paremeterIdentifier;
    }

    public String getParemeterPassword() {
        return paremeterPassword;
    }

    public void setParemeterPassword(String paremeterPassword) {
        this.paremeterPassword = paremeterPassword;
    }

    public String getParemeterUrl() {
        return paremeterUrl;
    }

    public void setParemeterUrl(String paremeterUrl) {
        this.paremeterUrl = paremeterUrl;
    }

    public MetodoFirmaEnum getParemeterMetodo() {
        return paremeterMetodo;
    }

    public void setParemeterMetodo(MetodoFirmaEnum paremeterMetodo) {
        this.paremeterMetodo = paremeterMetodo;
    }

    public MessagesUtil getMsgUtil() {
        return msgUtil;
    }

    public void setMsgUtil(MessagesUtil msgUtil) {
        this.msgUtil = msgUtil;
    }

    public UserAgent getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserHomePath() {
        return userHomePath;
    }

    public void setUserHomePath(String userHomePath) {
        this.userHomePath = userHomePath;
    }

    public ActionEvent getEvent() {
        return event;
    }

    public void setEvent(ActionEvent event) {
        this.event = event;
    }

    public String getParemeterSistema() {
        return paremeterSistema;
    }

    public void setParemeterSistema(String paremeterSistema) {
        this.paremeterSistema = paremeterSistema;
    }

    public String getDirectorySignedFiles() {
        return directorySignedFiles;
    }

    public void setDirectorySignedFiles(String directorySignedFiles) {
        this.directorySignedFiles = directorySignedFiles;
    }

    /**
     * Returns the same string on every call, so it can tag everything belonging to this run.
     */
    public String getUuid() {
        return uuid;
    }
}
