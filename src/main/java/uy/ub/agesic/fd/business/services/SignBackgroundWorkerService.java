/*
 * Signs a batch of PDF and XML files with a given certificate and password on a SwingWorker
 * background thread, then either uploads the signed files to a remote service (external-systems
 * mode) or writes them into the directory the user picked. doInBackground does the signing and
 * storage, records the outcome in the shared ProcesoHolder singleton and in the exception field,
 * and returns the signed list or null. done then reads that field to close the JavaFX stage and
 * show either an alert or the confirmation view. When usage statistics are allowed in user
 * preferences, a record is sent asynchronously, and records that fail to send are kept in a
 * preferences string for later runs. In external mode, done may also tell the service to finalize
 * the process once the expected number of signatures has been applied.
 */
package uy.ub.agesic.fd.business.services;

import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.stage.Stage;

import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.validation.ClientValidation;
import uy.ub.agesic.fd.business.validation.UtilsValidation;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.controllers.FirmarController;
import uy.ub.agesic.fd.dto.FirmaDTO;
import uy.ub.agesic.fd.dto.MensajesDTO;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.endpoints.ClienteRest;
import uy.ub.agesic.fd.enums.EstadosEnum;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.enums.SistemaIniciadorEnum;
import uy.ub.agesic.fd.enums.TimeStampingEnum;
import uy.ub.agesic.fd.enums.TipoArchivoEnum;
import uy.ub.agesic.fd.exceptions.BusinessException;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.pdf.PDFSignatureImpl;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;
import uy.ub.agesic.fd.xml.XMLSignatureImpl;

public class SignBackgroundWorkerService extends SwingWorker {
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();
    /**
     * Entries are written under the AppViewer logger name, not this class's name.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    MessagesUtil msgUtil = new MessagesUtil(null);
    /**
     * Chosen once, at construction, from the mode in effect then; it is used both when an upload
     * fails and as the default error text in done.
     */
    private final String errorSignedFiles = UtilsValidation.isSistemasExternos() ?
            msgUtil.getValue("MSG_ERROR_COMUNICACION_DOCUMENTOS") : msgUtil.getValue("MSG_ERROR_SIGNED_DOCUMENTOS");

    /**
     * documentosSigned is rebuilt on each doInBackground run and then read by sendFilesSigned,
     * saveFilesSigned and the asynchronous statistics task.
     */
    List<SofisFile> documentosSigned, documentosToSign;
    SofisCertificate cert;
    String pass, userData, idTransaccion;
    /**
     * Written on the worker thread and read in done; null there means the run succeeded.
     */
    Throwable exception = null;
    boolean usuarioDocumentoFirmado;
    HashMap opciones = null;
    String typeProvider = "";
    /**
     * Starts non-null, but sendFilesSigned replaces it with each service reply, which is why done
     * checks it for null.
     */
    MensajesDTO mensaje = new MensajesDTO();
    AlertasUtil alerta;

    public SignBackgroundWorkerService(SofisCertificate cert, String pass, List<SofisFile> documentosToSign,
                                       String userData, String idTransaccion, boolean usuarioDocumentoFirmado,
                                       HashMap opciones, String typeProvider, AlertasUtil alerta) {
        this.cert = cert;
        this.pass = pass;
        this.documentosToSign = documentosToSign;
        this.userData = userData;
        this.idTransaccion = idTransaccion;
        this.usuarioDocumentoFirmado = usuarioDocumentoFirmado;
        this.opciones = opciones;
        this.typeProvider = typeProvider;
        this.alerta = alerta;
    }

    @Override
    protected Object doInBackground() {
        Object resu = null;
        try {
            documentosSigned = new ArrayList<SofisFile>();
            SofisFile sf;

            PDFSignatureImpl pdfSignatureImpl = new PDFSignatureImpl(typeProvider);

            Preferences prefs = Preferences.userRoot().node("PREFERENCES");
            boolean enviarEstadisticas = prefs.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false);
            logger.log(Level.INFO, "Valor del envio de estadisticas: {0}", enviarEstadisticas);
            String extension = null;
            Boolean extensionXML = false;
            Boolean extensionPDF = false;

            for (SofisFile fileToSign : documentosToSign) {
                sf = fileToSign;
                if (fileToSign.getTipo().equalsIgnoreCase("pdf")) {
                    extensionPDF = true;
                    // With no signature positions given, one default position is built from the
                    // page count; for a 3-page document its first value is 2.
                    if (fileToSign.getUbicacionesFirma().isEmpty()) {
                        List<UbicacionFirma> ubicacionesFirmasDoc = new ArrayList<UbicacionFirma>();
                        PdfReader reader = new PdfReader(sf.getBytes());
                        ubicacionesFirmasDoc.add(new UbicacionFirma(reader.getNumberOfPages() - 1, 1, 1, 0, 0));
                        fileToSign.setUbicacionesFirma(ubicacionesFirmasDoc);
                    }

                    // Each position is signed over the result of the previous one, so a file with
                    // two positions is signed twice in a row and keeps both signatures.
                    for (UbicacionFirma uf : fileToSign.getUbicacionesFirma())
                        sf = pdfSignatureImpl.signPDF(cert, pass, sf, userData, opciones, uf);

                    // Outside external mode the name gets a suffix, so "contrato.pdf" becomes
                    // "contrato-firmado.pdf"; in external mode files are sent by identifier and
                    // keep their names.
                    if (!UtilsValidation.isSistemasExternos()) {
                        sf.setNombre(FilenameUtils.removeExtension(sf.getNombre()) +
                                "-firmado." + FilenameUtils.getExtension(sf.getNombre()));
                    }

                    documentosSigned.add(sf);
                } else if (fileToSign.getTipo().equalsIgnoreCase("xml")) {
                    extensionXML = true;
                    XMLSignatureImpl xmlSignatureImpl = new XMLSignatureImpl();
                    sf = xmlSignatureImpl.signXML(cert, pass, fileToSign, userData, opciones);

                    if (!UtilsValidation.isSistemasExternos()) {
                        sf.setNombre(FilenameUtils.removeExtension(sf.getNombre()) +
                                "-firmado." + FilenameUtils.getExtension(sf.getNombre()));
                    }

                    documentosSigned.add(sf);
                }
                // Attaches the signing time and method to the signed file when statistics are
                // authorized.
                if (enviarEstadisticas) {
                    logger.info("Seteo estadisticas para enviar");
                    FirmaDTO firma = new FirmaDTO();
                    firma.setFecha(LocalDateTime.now());
                    firma.setMetodoFirma(holder.getProceso().getMetodoFirma());
                    sf.setFirma(firma);
                } else {
                    logger.info("No esta aceptado el envio de estadisticas");
                }
            }

            // In external mode, a successful upload raises the applied-signature count that done
            // compares with the signer count before finalizing.
            if (UtilsValidation.isSistemasExternos()) {
                if (sendFilesSigned()) {
                    exception = null;
                    holder.setSofisFilesSigned(documentosSigned);
                    holder.getProceso().setCatidadFirmasAplicadas(holder.getProceso().getCatidadFirmasAplicadas() + 1);
                    resu = documentosSigned;
                } else {
                    Stage stage = stageHolder.getStage();
                    Platform.runLater(stage::close);
                    exception = new Exception(errorSignedFiles);
                    resu = null;
                }
            } else {
                // The stage close is posted with Platform.runLater because this code runs on the
                // worker thread, not the JavaFX thread.
                if (!Files.isDirectory(Paths.get(holder.getDirectorySignedFiles()))) {
                    Stage stage = stageHolder.getStage();
                    Platform.runLater(stage::close);
                    exception = new Exception(msgUtil.getValue("MSG_FAIL_SAVE_DIRECTORY"));
                    logger.log(Level.SEVERE, msgUtil.getValue("MSG_FAIL_SAVE_DIRECTORY"));
                    resu = null;
                }

                if (saveFilesSigned()) {
                    exception = null;
                    holder.setSofisFilesSigned(documentosSigned);
                    resu = documentosSigned;
                } else {
                    Stage stage = stageHolder.getStage();
                    Platform.runLater(stage::close);
                    exception = new Exception(msgUtil.getValue("MSG_FAIL_SAVE_FILE"));
                    resu = null;
                }

                //enviar estadisticas
                if (enviarEstadisticas) {
                    // Both types in one batch give PDF_XML; otherwise the type that was seen is
                    // reported.
                    if (extensionPDF && extensionXML) {
                        extension = TipoArchivoEnum.PDF_XML.name();
                    } else if (extensionPDF) {
                        extension = TipoArchivoEnum.PDF.name();
                    } else if (extensionXML) {
                        extension = TipoArchivoEnum.XML.name();
                    }

                    // Statistics are only sent for local saves, not in external mode.
                    enviarEstadisticas(prefs, extension);
                }
            }
            return resu;
        } catch (Exception e) {
            exception = e;
            logger.log(Level.SEVERE, SignBackgroundWorkerService.class.getName(), e);
            return null;
        }
    }

    private void enviarEstadisticas(Preferences prefs, String extension) {
        // Runs on the common fork-join pool, so doInBackground returns without waiting for the
        // network calls.
        CompletableFuture.runAsync(() -> {
            try {
                String localHost = "localhost";
                int qtyDocumetosFirmados = documentosSigned != null ? documentosSigned.size() : 0;
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String fecha = LocalDateTime.now().format(formatter);
                String errores = "";
                int count = 1;
                //obtengo la estadistica de las pendientes
                String pendientes = prefs.get("ESTADISTICAS_PENDIENTES", "");
                logger.log(Level.INFO, "pendientes de enviar: {0}", pendientes);
                //armo la estadisitca de la firma actual
                pendientes = SistemaIniciadorEnum.APLICATIVO + "#" + localHost + "#" + fecha + "#" + holder.getProceso().getMetodoFirma().name() +
                        "#" + TimeStampingEnum.LOCAL.name() + "#" + extension + "#" + qtyDocumetosFirmados + "#" + (qtyDocumetosFirmados > 1) + "," + pendientes;
                logger.log(Level.INFO, "Pendientes todos:: {0}", pendientes);

                //voy intentando enviar cada estadistica al servidor para actualizar la lista de pendientes
                //si puedo enviar no la guardo
                //si no puedo la guardo en la lista de pendientes
                StringTokenizer st = new StringTokenizer(pendientes, ",");
                while (st.hasMoreTokens()) {
                    try {
                        FirmaDTO dto = new FirmaDTO();
                        String elem = st.nextToken();

                        StringTokenizer tokensFirma = new StringTokenizer(elem, "#");
                        dto.setSistemaIniciador(SistemaIniciadorEnum.valueOf(tokensFirma.nextToken()));
                        dto.setOrigen(tokensFirma.nextToken());
                        LocalDateTime fechaLocalDateTime = LocalDateTime.parse(tokensFirma.nextToken(), formatter);
                        dto.setFecha(fechaLocalDateTime);
                        dto.setMetodoFirma(MetodoFirmaEnum.valueOf(tokensFirma.nextToken()));
                        dto.setTimeStamping(TimeStampingEnum.valueOf(tokensFirma.nextToken()));
                        dto.setTipoArchivo(TipoArchivoEnum.valueOf(tokensFirma.nextToken()));
                        dto.setCantidadDocumentos(Integer.valueOf(tokensFirma.nextToken()));
                        dto.setFirmaEnLote(Boolean.valueOf(tokensFirma.nextToken()));

                        ClienteRest restClient = new ClienteRest();
                        boolean enviada = restClient.sendSignStatistics(dto);
                        if (enviada) {
                            continue;
                        } else {
                            //si hubo un error de conexion actualizo las firmas para enviar luego, si todavia no llegué al máximo
                            if (count < 1000) {
                                logger.log(Level.INFO, "Hubo errores al enviar las estadisticas, procedo a guardarla para enviarla después");
                                // The result has a leading comma, for example ",r1,r2";
                                // StringTokenizer skips the empty token on the next run.
                                errores += "," + elem;
                                count++;
                            } else {
                                logger.log(Level.INFO, "Llegué al máximo de firmas que voy a guardar");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Hubo un error de parseo de los datos de estadisticas, probablemente porque" +
                                "se genero con una version anterior, la descarto");
                    }
                }

                if (!StringUtils.isBlank(errores)) {
                    logger.log(Level.INFO, "Nueva lista de estadistica pendiente de enviar: {0}", errores);
                }
                // Always overwritten, even with an empty string, so records that were sent or
                // discarded are removed from preferences.
                prefs.put("ESTADISTICAS_PENDIENTES", errores);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error en envío de estadisticas::: ", ex);
            }
        });
    }

    /**
     * Builds the payload used to finalize the process in external mode; on any exception it
     * returns null, and that null is passed on to finalizar.
     */
    private FirmaDTO prepararEstadisticaSistemaExternos() {
        try {
            FirmaDTO dto = new FirmaDTO();
            dto.setSistemaIniciador(SistemaIniciadorEnum.EXTERNOS);
            dto.setFecha(LocalDateTime.now());
            dto.setMetodoFirma(holder.getProceso().getMetodoFirma());
            dto.setTimeStamping(TimeStampingEnum.LOCAL);
            dto.setTipoArchivo(TipoArchivoEnum.PDF);
            dto.setEstado(EstadosEnum.FN.getNombre());
            dto.setIdentificador(holder.getProceso().getIdentificador());
            dto.setClaveSeguridad(holder.getProceso().getClaveSeguridad());
            return dto;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error en envío de estadisticas::: ", ex);
            return null;
        }
    }

    /**
     * Uploads each signed file by its identifier and stops at the first reply the validation
     * rejects; files sent before that point stay sent, and mensaje keeps the last reply for done.
     */
    private boolean sendFilesSigned() {
        ClientValidation validation = new ClientValidation();
        try {
            //send to service result of files signed
            for (SofisFile file : documentosSigned) {
                ClienteRest restClient = new ClienteRest();
                InputStream inputStream = new ByteArrayInputStream(file.getBytes());
                mensaje = restClient.sendFileSigned(inputStream, file.getIdentificadorFile());
                if (!validation.validationRequestSendFilesSigned(mensaje)) {
                    return false;
                }
            }
            return true;
        } catch (BusinessException e) {
            Logger.getLogger(SignBackgroundWorkerService.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
    }

    /**
     * The target path joins the directory and file name as plain strings, so the file lands inside
     * the directory only when the directory string ends with a separator; a write error is logged
     * and reported as false.
     */
    private boolean saveFilesSigned() throws IOException {
        try {
            for (SofisFile file : documentosSigned) {
                //save files with DirectoryPath selected by user
                Files.write(Paths.get(holder.getDirectorySignedFiles() + file.getNombre()), file.getBytes());
            }
            return true;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "SaveFilesSigned::: ", e);
        }
        return false;
    }

    /**
     * Any failure while finalizing is only logged, and the method returns true in every case.
     */
    private boolean finalizarProceso() {
        try {
            ClienteRest restClient = new ClienteRest();
            restClient.finalizar(prepararEstadisticaSistemaExternos());
        } catch (Exception e) {
            Logger.getLogger(FirmarController.class.getName()).log(Level.SEVERE, null, e);
        }
        return true;
    }

    @Override
    protected void done() {
        // done runs on the Swing event thread after doInBackground returns, so the JavaFX stage is
        // handled through Platform.runLater.
        if (exception != null) {
            // A null message gets a new object, the "Excepcion" state and a general error alert;
            // an existing one is reused with the "Error" state and a warning alert. In both cases
            // the default text is shown unless the exception message matches the CA-root-expired
            // text, ignoring case.
            if (mensaje == null) {
                mensaje = new MensajesDTO();
                mensaje.setMensajeError(errorSignedFiles);
                if(msgUtil.getValue("MSG_CAROOT_EXPIRED").equalsIgnoreCase(exception.getMessage())){
                    mensaje.setMensajeError(exception.getMessage());
                }
                mensaje.setMensaje("Excepcion");
                holder.setMensajes(mensaje);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Stage stage = stageHolder.getStage();
                        stage.close();
                        alerta.displayAlertError(msgUtil.getValue("MSG_WS_INVOCATION_GENERAL"), mensaje.getMensajeError());
                    }
                });
            } else {
                mensaje.setMensajeError(errorSignedFiles);
                if(msgUtil.getValue("MSG_CAROOT_EXPIRED").equalsIgnoreCase(exception.getMessage())){
                    mensaje.setMensajeError(exception.getMessage());
                }
                mensaje.setMensaje("Error");
                holder.setMensajes(mensaje);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Stage stage = stageHolder.getStage();
                        stage.close();
                        alerta.displayAlertWarning(mensaje.getMensajeError());
                    }
                });
            }
        } else {
            // Success clears any earlier error text so the confirmation view sees a clean "ok"
            // message.
            mensaje.setMensaje("ok");
            mensaje.setMensajeError(null);
            holder.setMensajes(mensaje);

            // hace la llamada al ws para finalizar el proceso cuando el llamado viene desde Sistemas Externos
            if (!StringUtils.isBlank(holder.getParemeterSistema()) && holder.getParemeterSistema().equalsIgnoreCase("EXTERNOS")) {
                if (holder.getProceso().getCantidadFirmantes() != null) {
                    if (holder.getProceso().getCantidadFirmantes() != 0 && holder.getProceso().getCantidadFirmantes() != 1) {
                        if (holder.getProceso().getCantidadFirmantes() > 1) {
                            if (holder.getProceso().getCatidadFirmasAplicadas() == holder.getProceso().getCantidadFirmantes())
                                finalizarProceso();
                        }
                    } else {
                        finalizarProceso();
                    }
                } else {
                    finalizarProceso();
                }
            }

            // The signing window is replaced by the confirmation view on the JavaFX thread, and an
            // error opening it is only logged.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        Stage stage = stageHolder.getStage();
                        stage.close();
                        StageUtil stageUtil = new StageUtil();
                        stageUtil.open(stageHolder.getEvent(), "Confirmacion");
                    } catch (IOException ex) {
                        Logger.getLogger(SignBackgroundWorkerService.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

        }

    }
}
