/*
 * Lets the user choose a signing device type and shows, next to each of three device groups, an
 * icon for whether its device is available. Availability comes from trying each PKCS#11 device
 * named in configuration. The code writes a config file to the temp directory and registers a
 * fresh SunPKCS11 provider for the device. Confirming by button or ENTER writes the chosen
 * MetodoFirmaEnum into the shared process holder, closes this window and opens the "Firmar"
 * dialog. initialize hides the disk-file option, draws the icons and installs ENTER handlers on
 * the radio buttons. The refresh actions only redraw the icons.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.store.pkcs11.PKCS11ConfigFile;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * FXML Controller class
 *
 */
public class SeleccionarDispositivoController implements Initializable {

    @FXML
    private Button btnNext;
    @FXML
    private RadioButton rbCedulaIdentidad;
    @FXML
    private RadioButton rbTokenAbitab;
    @FXML
    private RadioButton rbTokenCorreo;
    @FXML
    private Button btnCancelar;
    @FXML
    private RadioButton rbArchivoDisco;


    /**
     * Shared singleton that carries the signing process across screens; both confirm handlers
     * write the chosen signing method into its proceso before opening the next dialog.
     */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    /**
     * Looks up alert texts by message key.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    @FXML
    private Label cedulaLbIcon;
    @FXML
    private Label abitabLbIcon;
    @FXML
    private Label correoLbIcon;
    @FXML
    private Button btnActualizar;
    @FXML
    private ToggleGroup tgSelected1;
    
    /**
     * While true, the disk-file option is hidden and disabled in initialize and the P12 branch of
     * both confirm handlers is skipped; it is not reassigned anywhere in this class.
     */
    private boolean desactivar = true;
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Hiding happens before the probe so the disk-file option is never shown, even briefly.
        if(desactivar){
            rbArchivoDisco.setDisable(true);
            rbArchivoDisco.setVisible(false);
        }
        // The icons are drawn once on load; later changes in plugged devices show only after one
        // of the refresh actions.
        determinarDispositivosDisponibles();
        initButtons();
    }

    @FXML
    private void handleBtnNext(ActionEvent event) throws IOException {
        AlertasUtil alerta = new AlertasUtil();
        String firmar = "Firmar";
        try {
            // The warning returns before the window is closed, so the user stays on this screen
            // and can still pick an option.
            if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected() && !rbArchivoDisco.isSelected() ){
                alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                return;
            }
            StageUtil stage = new StageUtil();
            // The window is closed before the method is stored; if openDialog or the holder then
            // throws, the catch shows a generic error with this window already gone.
            stage.close(event);
            if (rbCedulaIdentidad.isSelected()){
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.CEDULA);
                stage.openDialog(event, firmar);
                return;
            }
            if (rbTokenAbitab.isSelected()){
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                stage.openDialog(event, firmar);
                return;
            }
            if (rbTokenCorreo.isSelected()){
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                stage.openDialog(event, firmar);
                return;
            }
            if (rbArchivoDisco.isSelected()){
                if(!desactivar){ //si el p12 está activo
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.P12);
                    stage.openDialog(event, firmar);
                }
            }
        } catch (Exception e) {
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"),  msgUtil.getValue("MSG_APLICATION_DES"));
        }
    } 
    
    /**
     * Keyboard twin of handleBtnNext: same validation and branches, but it closes the window found
     * through the event source node's scene.
     */
    @FXML
    private void pressContinue(KeyEvent event) throws IOException {
        // Any key other than ENTER is ignored.
        if (event.getCode() == KeyCode.ENTER) {
            AlertasUtil alerta = new AlertasUtil();
            String firmar = "Firmar";
            try {
                if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected() && !rbArchivoDisco.isSelected() ){
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                    return;
                }
                StageUtil stage = new StageUtil();
                Node nodeClose = (Node) event.getSource();
                Stage stageToClose = (Stage) nodeClose.getScene().getWindow();
                stageToClose.close();
                if (rbCedulaIdentidad.isSelected()){
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.CEDULA);
                    stage.openDialog(event, firmar);
                    return;
                }
                if (rbTokenAbitab.isSelected()){
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                    stage.openDialog(event, firmar);
                    return;
                }
                if (rbTokenCorreo.isSelected()){
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                    stage.openDialog(event, firmar);
                    return;
                }
                if (rbArchivoDisco.isSelected()){
                    if(!desactivar){ //si el p12 está activo
                        holder.getProceso().setMetodoFirma(MetodoFirmaEnum.P12);
                        stage.openDialog(event, firmar);
                    }
                }
            } catch (Exception e) {
                alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"),  msgUtil.getValue("MSG_APLICATION_DES"));
            }
        }
    }

    /**
     * Re-probes all devices; a failure is only logged at INFO, and icons already redrawn before
     * the failure keep their new images.
     */
    @FXML
    private void actualizarDispositivos(ActionEvent event) throws IOException {
        try {
            determinarDispositivosDisponibles();
        } catch (Exception e) {
            logger.log(Level.INFO, "No se pudirón actualizar los dispositivos ", e);
        }
    }
    
    /**
     * ENTER-key twin of actualizarDispositivos.
     */
    @FXML
    private void pressUpdate(KeyEvent event) throws IOException {
        if (event.getCode() == KeyCode.ENTER) {
            try {
                determinarDispositivosDisponibles();
            } catch (Exception e) {
                logger.log(Level.INFO, "No se pudirón actualizar los dispositivos ", e);
            }
        }
    }

    /**
     * Carga los iconos de cada uno de los dispositivos seleccionables.
     * @return Cantidad total de dispositivos conectados.
     */
    private int determinarDispositivosDisponibles() {
        int cantDispositivos = 0;
        String devNotAvailable = "DEV-NOT-AVAILABLE";
        String devDisconected = "DEV-DISCONECTED";
        String devConected = "DEV-CONNECTED";
        String imagesPath = "/images/";
        String extension = ".png";

        // The config value is a semicolon-separated list, for example "a;b" gives two device names
        // that are each probed.
        String[] dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CEDULA").split(";");
        int[] tokens = verificarTokens(dispositivos);
        int tokensInstalados = tokens[0];
        int tokensConectados = tokens[1];
        // Installed counts outrank connected: with 0 installed the icon is DEV-NOT-AVAILABLE, with
        // 2 installed and 0 connected it is DEV-DISCONECTED, and with at least 1 connected it is
        // DEV-CONNECTED, loaded from /images/<name>.png.
        String icono = tokensInstalados < 1 ? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageCedula = new Image(getClass().getResourceAsStream(imagesPath + icono + extension));
        cedulaLbIcon.setGraphic(new ImageView(imageCedula));
        // The total sums only connected devices across the three groups, for example 1 + 0 + 2
        // gives 3.
        cantDispositivos += tokensConectados;

        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_ABITAB").split(";");
        tokens = verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        icono = tokensInstalados < 1 ? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageAbitab = new Image(getClass().getResourceAsStream(imagesPath + icono + extension));
        abitabLbIcon.setGraphic(new ImageView(imageAbitab));
        cantDispositivos += tokensConectados;

        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CORREO").split(";");
        tokens = verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        icono = tokensInstalados < 1 ? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageCorreo = new Image(getClass().getResourceAsStream(imagesPath + icono + extension));
        correoLbIcon.setGraphic(new ImageView(imageCorreo));
        cantDispositivos += tokensConectados;

        return cantDispositivos;
    }

    /**
     * Verifica si están conectados los dispositivos.
     * @param dispositivos Lista de dispositivos a verificar.
     * @return Arreglo con la cantidad de dispositivos instalados en la posición 0 y la de conectados en la posición 1.
     */
    private int[] verificarTokens(String[] dispositivos) {
        int tokensInstalados = 0;
        int tokensConectados = 0;
        String sunPKCS11Str = "SunPKCS11-";

        String property = "java.io.tmpdir";
        String tempDir = System.getProperty(property);
        String pathSeparator = File.separator;

        // Adds a trailing separator so that temp dir plus device name plus ".cfg" names a file
        // inside the temp directory.
        if (!tempDir.endsWith(pathSeparator)) {
            tempDir += pathSeparator;
        }
        
        for (String dispositivo : dispositivos) {
            // An I/O error on one device is logged, and the loop goes on with the next device.
            try {
                // A new config-file helper is made for each device, built from the shared
                // configuration.
                PKCS11ConfigFile f = new PKCS11ConfigFile(holder.getCfgUtil());
                String configFilePath = tempDir + dispositivo + ".cfg";
                // A null result means this device is counted neither as installed nor as
                // connected.
                PKCS11 sunPKCS = f.createConfigFile(configFilePath, dispositivo, holder.getUserAgent());
                if (sunPKCS != null) {
                    tokensInstalados++;
                    try {
                        // Removes any provider left by an earlier probe under the same name, so
                        // that a refresh configures a new one. Without this, the null check below
                        // would fail on the second probe and the device would not count as
                        // connected.
                        Security.removeProvider(sunPKCS11Str + dispositivo); 
                        if (Security.getProvider(sunPKCS11Str + dispositivo) == null) {
                            // configure on the base SunPKCS11 provider returns a new provider
                            // built from the file just written. The lookup by "SunPKCS11-" plus
                            // the device name finds it only if that file names the provider after
                            // the device.
                            SunPKCS11 sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePath);
                            Security.addProvider(sunPKCS11);
                            Provider prov = Security.getProvider(sunPKCS11Str + dispositivo);
                            if (prov != null) {
                                // A provider with no services counts as installed but not
                                // connected.
                                if (!prov.getServices().isEmpty()) {
                                    tokensConectados++;
                                } 
                            }
                        }
                    } catch (Exception ex) {
                        // By this point the device is already counted as installed, so a failure
                        // while registering it lowers only the connected count.
                        logger.log(Level.SEVERE, "Exception ", ex);
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Error al verificar el token para los dispositivos ", ex);
            }
        }

        int[] ret = {tokensInstalados, tokensConectados};
        return ret;
    }

    /**
     * Closes the window without storing any signing method.
     */
    @FXML
    private void cancelar(ActionEvent event) throws IOException {
        StageUtil stage = new StageUtil();
        stage.close(event);
    }

    /**
     * ENTER on the cancel control closes the window through its source node's scene.
     */
    @FXML
    private void pressCancel(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ENTER) {
            Node nodeClose = (Node) ke.getSource();
            Stage stage = (Stage) nodeClose.getScene().getWindow();

            stage.close();
        }
    }

    /**
     * Makes ENTER toggle each of the three device radio buttons. Selecting one clears the other
     * two, and ENTER on a selected one clears it, which can leave nothing selected. The confirm
     * handlers then answer that case with a warning. The disk-file option gets no handler and is
     * not cleared here.
     */
    private void initButtons() {
        rbCedulaIdentidad.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (rbCedulaIdentidad.isSelected()) {
                    rbCedulaIdentidad.setSelected(false);
                } else {
                    rbCedulaIdentidad.setSelected(true);
                    rbTokenAbitab.setSelected(false);
                    rbTokenCorreo.setSelected(false);
                }
            }
        });
        rbTokenAbitab.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (rbTokenAbitab.isSelected()) {
                    rbTokenAbitab.setSelected(false);
                } else {
                    rbTokenAbitab.setSelected(true);
                    rbCedulaIdentidad.setSelected(false);
                    rbTokenCorreo.setSelected(false);
                }
            }
        });
        rbTokenCorreo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (rbTokenCorreo.isSelected()) {
                    rbTokenCorreo.setSelected(false);
                } else {
                    rbTokenCorreo.setSelected(true);
                    rbCedulaIdentidad.setSelected(false);
                    rbTokenAbitab.setSelected(false);
                }
            }
        });
    }
}
