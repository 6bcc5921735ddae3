/*
 * Client-side service that wraps ClienteRest calls and starts the signing flow, sharing state
 * through the ProcesoHolder. consultaProceso downloads a process and its files into the holder.
 * validarVersion asks the server about the client version, and AppViewer reads a null return as a
 * connection problem. firmar checks the holder's selected certificate against the process signers,
 * closes the calling window and runs SignBackgroundWorkerService with the holder's files and
 * options.
 */
package uy.ub.agesic.fd.business.services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.validation.ClientValidation;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ArchivosDTO;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.endpoints.ClienteRest;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.SignUtils;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;

public class ClientService {


    ProcesoHolder holder = ProcesoHolder.getInstance();

    MessagesUtil msgUtil = new MessagesUtil(null);


    AlertasUtil alerta = new AlertasUtil();
    private StageHolder stageHolder = StageHolder.getInstance();


    /**
     * Named after AppViewer, so these records reach the file handler that AppViewer.main attaches.
     */
    private static final Logger LOGGER = Logger.getLogger(AppViewer.class.getName());

    /**
     * The process is fetched first, then each file, and every file is read fully into memory as a
     * SofisFile of type "pdf". The holder is updated only after all downloads succeed, so a
     * failure partway leaves the previous process and files in place.
     */
    public void consultaProceso(String identificador, String claveSeguridad) throws Exception {

        try {
            ClienteRest restCliente = new ClienteRest();
            List<SofisFile> files = new ArrayList<>();
            ProcesoDTO proceso = restCliente.getProceso(identificador, claveSeguridad);
            InputStream is = null;
            proceso.setMetodoFirma(holder.getParemeterMetodo());   //seteo metodo de firma

            for (ArchivosDTO archivo : proceso.getArchivos()) {
                is = restCliente.getArchivo(archivo.getIdentificadorArchivo(), claveSeguridad);
                files.add(new SofisFile(archivo.getNombre(), archivo.getIdentificadorArchivo(), IOUtils.toByteArray(is), "pdf"));
            }
            holder.setProceso(proceso);
            holder.setSofisFile(files);

        } catch (Exception e) {
           // Errors are only logged; the caller cannot tell that nothing was loaded.
           LOGGER.log(Level.SEVERE, "consultaProceso ", e);
        }
    }

    /**
     * Returns the server's raw answer, or null on any exception.
     */
    public String validarVersion(String version) throws Exception {

        try {
            ClienteRest restCliente = new ClienteRest();
            String retorno = restCliente.validateVersion(version);

            return retorno;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error en validar version services: ", e);
            return null;
        }
    }

    /**
     * Called with either a button event or a key event. The checks run in order: external-system
     * validation, certificate selected, then signer document match; any failure shows an alert and
     * returns before signing.
     */
    public void firmar(ActionEvent event, KeyEvent ke){

        try {
            //valido si tiene validacion para volver a enviar el archivo
            if (!StringUtils.isBlank(holder.getParemeterSistema()) && holder.getParemeterSistema().equalsIgnoreCase("EXTERNOS")) {
                ClientValidation validation = new ClientValidation();
                if (!validation.validationSendFilesSigned()) {
                    //si no paso la validacion
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_VALIDATION_DES"));
                    return;
                }
            }
            // pass is null when the process carries no password.
            String passwordCertStore = null;
            if (holder.getProceso().getPassword() != null) {
                passwordCertStore = holder.getProceso().getPassword();
            }
            String pass = passwordCertStore;

            if (holder.getCertificateSeleceted() == null) {
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), msgUtil.getValue("MSG_SELECT_CERTIFICATE_TITLE"));
                return;
            }

            // The document number is taken from the subject DN of the selected certificate.
            String nroDocumento = SignUtils.obtenerNroDocumento(holder.getCertificateSeleceted().getCertificate().getSubjectDN().toString());


            // Only the first signer's validarFirmante flag decides whether matching is required,
            // and it must be Boolean true.
            if (holder.getProceso().getDetalleFirmantes() != null && !holder.getProceso().getDetalleFirmantes().isEmpty() && holder.getProceso().getDetalleFirmantes().get(0).getValidarFirmante() != null && holder.getProceso().getDetalleFirmantes().get(0).getValidarFirmante()) {

                // A match against any signer in the list is enough.
                boolean match = holder.getProceso().getDetalleFirmantes().stream().anyMatch(f -> f.getDocumentoNumero().equals(nroDocumento));

                if (!match) {
                    String os = OSValidator.getOperatingSystem();
                    LOGGER.log(Level.INFO, "OS: {0}", os);
                    // On Linux the window stays open while the error alert is shown; on other
                    // systems it is closed first.
                    if (!os.equalsIgnoreCase("LINUX")) {
                        //quiere decir que se cierra cuando tocan enter
                        if (event != null) {
                            StageUtil stageUtil = new StageUtil();
                            stageUtil.close(event);
                        } else {
                            Node nodeClose = (Node) ke.getSource();
                            Stage stage = (Stage) nodeClose.getScene().getWindow();
                            stage.close();
                        }
                    }
                    alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), msgUtil.getValue("MSG_ERROR_DOCUMENTO_NO_COINCIDE"));
                    return;
                }
            }
            //si paso la validacion se cierra la ventana y se firma
            if (event != null) {
                StageUtil stageUtil = new StageUtil();
                stageUtil.close(event);
            } else {
                Node nodeClose = (Node) ke.getSource();
                Stage stage = (Stage) nodeClose.getScene().getWindow();
                stage.close();
            }
            StageUtil stageUtil = new StageUtil();
            stageUtil.openLoading();
            // The worker gets the selected certificate, the process password, the downloaded
            // files, the parameter identifier, the holder's options and the method name. It is
            // started after the loading window opens.
            SignBackgroundWorkerService worker = new SignBackgroundWorkerService(holder.getCertificateSeleceted(), pass, holder.getSofisFile(), "USER_DATA", holder.getParemeterIdentifier(), false, holder.getOpciones(), holder.getProceso().getMetodoFirma().name(), alerta);
            worker.execute();
        } catch (Exception e) {
            // This logger has a different name, so the record does not reach the AppViewer file
            // handler.
            Logger.getLogger(ClientService.class.getName()).log(Level.SEVERE, null, e);
        }

    }

}
