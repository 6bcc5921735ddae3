/*
 * Drives the signing window: it registers a SunPKCS11 provider for each configured token device,
 * asks for a password (and a .p12 file when the chosen method is P12), loads the signing
 * certificates and hands the chosen one to ClientService to sign. State travels through the
 * ProcesoHolder singleton. It supplies configuration, messages and the selected method, and it
 * receives the password, file path, certificate list and selected certificate. Construction
 * registers certificate stores from the STORE setting, and initialize then sets up providers and
 * shapes the form. The first press of sign loads certificates, and switchFirmar then rewires the
 * button so later presses either sign or reload. A driver error opens a token-model chooser that
 * prepares the next attempt.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.exceptions.DriverException;
import uy.ub.agesic.fd.exceptions.StoreInvalidPasswordException;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.store.StoreManagment;
import uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl;
import uy.ub.agesic.fd.store.pkcs11.PKCS11ConfigFile;
import uy.ub.agesic.fd.store.pkcs11.PKCS11Util;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

public class FirmarController implements Initializable {

    /**
     * Replaced in the constructor by the holder's MessagesUtil, so this first instance lasts only
     * until construction finishes.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);

    private ProcesoHolder holder = ProcesoHolder.getInstance();

    /**
     * Logs under AppViewer's class name, so entries land in that logger's category rather than one
     * named after this controller.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    /**
     * Filled by initStoreManagment and queried by cargarCertificados, which also asks it whether a
     * PKCS#11 token was detected during the last load.
     */
    private final StoreManagment storeMg = new StoreManagment();

    private final ConfigurationUtil cfgUtil;

    AlertasUtil alerta = new AlertasUtil();

    private StageHolder stageHolder = StageHolder.getInstance();

    @FXML
    private TextField txtFile;
    @FXML
    private PasswordField txtPassword;

    @FXML
    private Button btnSelectFile;
    @FXML
    private Button btnCancelar;

    @FXML
    private AnchorPane anchorPane;

    /**
     * The FXML loader injects the view's combo here; its items are the SofisCertificate objects
     * that passed isOk.
     */
    @FXML
    private ComboBox cboCertificados = new ComboBox();

    @FXML
    private Button btnFirmar;

    @FXML
    private Label lblFile;
    @FXML
    private Label lblContrasenia;
    @FXML
    private Label lblCertificado;

    @FXML
    private AnchorPane anchorPane1;

    @FXML
    private Button btnCambiarMetodo;

    @FXML
    private ToggleGroup tgSelected1;

    /**
     * Configuration and messages are read from the holder before stores are registered, because
     * initStoreManagment uses cfgUtil and may report errors through msgUtil.
     */
    public FirmarController() {
        cfgUtil = holder.getCfgUtil();
        msgUtil = holder.getMsgUtil();
        initStoreManagment();
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Registers token providers before the form is shaped, so a later certificate load can
        // find connected devices.
        determinarDispositivosDisponibles();
        if (cboCertificados.getItems().isEmpty()) {
            cboCertificados.setVisible(false);
            lblCertificado.setVisible(false);
        }
        // Only the P12 method reads a certificate file, so the file field, its label and the
        // browse button are shown only then; token methods need just the password.
        if (!holder.getProceso().getMetodoFirma().equals(MetodoFirmaEnum.P12)) {
            txtFile.setVisible(false);
            lblFile.setVisible(false);
            btnSelectFile.setVisible(false);
        } else {
            txtFile.setVisible(true);
            lblFile.setVisible(true);
            btnSelectFile.setVisible(true);
        }
    }

    @FXML
    private void handlerCambiarMetodo(ActionEvent event) {

        // The current window is closed before the device selection dialog opens; a failure in
        // either step shows a navigation error.
        try {
            StageUtil stage = new StageUtil();
            stage.close(event);
            stage.openDialog(event, "SeleccionarDispositivo");
        } catch (Exception e) {
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }

    }

    @FXML
    private void pressCambiarMetodo(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            try {
                // With no ActionEvent for StageUtil.close, the window is found through the source
                // node's scene and closed directly.
                Node nodeClose = (Node) event.getSource();
                Stage stageToClose = (Stage) nodeClose.getScene().getWindow();
                stageToClose.close();
                StageUtil stage = new StageUtil();
                stage.openDialog(event, "SeleccionarDispositivo");
            } catch (IOException e) {
                alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
            }
        }

    }

    @FXML
    private void handerCancelar(ActionEvent event) {
        StageUtil stage = new StageUtil();
        stage.close(event);
    }

    @FXML
    private void pressCancel(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            Node nodeClose = (Node) event.getSource();
            Stage stage = (Stage) nodeClose.getScene().getWindow();
            stage.close();
        }
    }

    @FXML
    private void handlerFileChooser(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        // A fresh Stage is the chooser's owner; a cancelled dialog returns null and leaves the
        // current path as it was.
        Stage stage = new Stage();
        File file = fileChooser.showOpenDialog(stage);
        if (file != null) {
            txtFile.setText(file.getAbsolutePath());
        }
    }

    /**
     * Bound in FXML; once switchFirmar has run, the button's onAction is replaced, so this handles
     * only the presses before that.
     */
    @FXML
    private void handlerFirmar(ActionEvent event) throws IOException, InterruptedException {

        cargarCertificados(event, null);

    }

    @FXML
    private void pressFirmar(KeyEvent event) throws IOException, InterruptedException {
        // Only ENTER starts loading; the key event goes in the second slot so ClientService
        // receives the event that started signing.
        if (event.getCode() == KeyCode.ENTER) {
            cargarCertificados(null, event);
        }
    }

    /**
     * Adds up the connected count (index 1 of verificarTokens) over the ';'-separated lists
     * DISPOSITIVOS_CEDULA, DISPOSITIVOS_ABITAB and DISPOSITIVOS_CORREO; for example 1, 0 and 1
     * connected devices give 2.
     */
    private int determinarDispositivosDisponibles() {
        int cantDispositivos = 0;
        String[] dispositivos;
        int[] tokens;
        int tokensConectados;
        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CEDULA").split(";");
        tokens = verificarTokens(dispositivos);
        tokensConectados = tokens[1];
        cantDispositivos += tokensConectados;
        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_ABITAB").split(";");
        tokens = verificarTokens(dispositivos);
        tokensConectados = tokens[1];
        cantDispositivos += tokensConectados;
        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CORREO").split(";");
        tokens = verificarTokens(dispositivos);
        tokensConectados = tokens[1];
        cantDispositivos += tokensConectados;
        return cantDispositivos;
    }

    /**
     * Returns {installed, connected} for the given device names. A device counts as installed when
     * createConfigFile yields a PKCS11 wrapper, and as connected when its freshly configured
     * provider offers at least one service.
     */
    private int[] verificarTokens(String[] dispositivos) {
        int cantInstalado = 0;
        int cantConectado = 0;
        String property = "java.io.tmpdir";
        String tempDir = System.getProperty(property);
        String pathSeparator = File.separator;
        // Adds a separator so the config path is directory plus name, for example tmpdir "/tmp"
        // and device "X" give "/tmp/X.cfg".
        if (!tempDir.endsWith(pathSeparator)) {
            tempDir += pathSeparator;
        }
        String SunPKCS11Str = "SunPKCS11-";
        for (String dispositivo : dispositivos) {
            // An I/O error on one device is logged, and the loop goes on with the next device.
            try {
                PKCS11ConfigFile f = new PKCS11ConfigFile(holder.getCfgUtil());
                String archivoCFG = tempDir + dispositivo + ".cfg";
                PKCS11 sunPKCS = f.createConfigFile(archivoCFG, dispositivo, holder.getUserAgent());
                if (sunPKCS != null) {
                    cantInstalado++;
                    try {
                        // A provider left under the same name is removed first, so the one
                        // configured from the new file is the one registered and then looked up.
                        Security.removeProvider(SunPKCS11Str + dispositivo);
                        if (Security.getProvider(SunPKCS11Str + dispositivo) == null) {
                            // configure returns a new provider built from the file; looking it up
                            // as "SunPKCS11-" plus the device name relies on the config file
                            // naming the provider after the device.
                            SunPKCS11 sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(archivoCFG);
                            Security.addProvider(sunPKCS11);
                            Provider prov = Security.getProvider(SunPKCS11Str + dispositivo);
                            // A provider that registers but offers no services is counted as
                            // installed only.
                            if (prov != null && !prov.getServices().isEmpty()) {
                                cantConectado++;
                            }
                        }

                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "verificarTokens  ", ex);
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Error al verificar el token para los dispositivos  ", ex);
            }
        }
        int[] ret = new int[]{cantInstalado, cantConectado};
        return ret;

    }

    /**
     * Validates input, stores the password and path in the process, reloads certificates for the
     * current method, then signs at once or lets the user choose. Exactly one of event or ke
     * carries the triggering event and the other is null. Every exception ends in an alert.
     */
    private void cargarCertificados(ActionEvent event, KeyEvent ke) {
        try {
            // Token methods need only a password, while P12 also needs the file path.
            if (!holder.getProceso().getMetodoFirma().equals(MetodoFirmaEnum.P12)) {
                if (StringUtils.isBlank(txtPassword.getText())) {
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_CONTRASENIA_EMPTY"));
                    return;
                }
            } else {
                if (StringUtils.isBlank(txtFile.getText()) || StringUtils.isBlank(txtPassword.getText())) {
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_VALIDATION_REQUIRED") + " Archivo/Constraseña");
                    return;
                }
            }

            holder.getProceso().setPassword(txtPassword.getText());
            holder.getProceso().setPath(txtFile.getText());
            // Clears the previous result so a retry never mixes old certificates with new ones.
            cboCertificados.getItems().clear();
            cboCertificados.setVisible(false);
            lblCertificado.setVisible(false);
            List<SofisCertificate> certs = new ArrayList<>();
            try {
                String passwordCertStore = null;
                if (holder.getProceso().getPassword() != null) {
                    passwordCertStore = holder.getProceso().getPassword();
                }
                if (!holder.getProceso().getMetodoFirma().equals(MetodoFirmaEnum.P12)) {
                    // The token store is read without a file path; the P12 branch instead passes
                    // the file to a FILE-type store.
                    certs = storeMg.getSignCertificateFromPKCS11(passwordCertStore, null, PKCS11CertStoreImpl.PKCS11CertStoreType.ETOKEN,
                            "");
                } else {
                    String file = holder.getProceso().getPath();
                    // When the P12 path does not point to an existing file, certs stays empty.
                    if (file != null && file.length() > 0) {
                        File f = new File(file);
                        if (f.exists()) {
                            certs = storeMg.getSignCertificateFromPKCS11(passwordCertStore, holder.getProceso().getPath(), PKCS11CertStoreImpl.PKCS11CertStoreType.FILE,
                                    "");
                        }
                    }
                }
                // When no PKCS#11 token was detected but a password was typed, the user is told
                // the password is invalid; loading then goes on with whatever certificates were
                // read.
                if ((!storeMg.isPKCS11_TOKEN_DETECTED() && passwordCertStore.trim().length() > 0)) {
                    alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"),
                            msgUtil.getValue("MSG_INGRESO_PASSWORD_INVALIDO"));
                }
            } catch (StoreInvalidPasswordException e) {
                logger.log(Level.SEVERE, "", e);
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), msgUtil.getValue("MSG_CONTRASENIA_INVALIDA"));
                switchFirmar(false); 
                return;
            } catch (DriverException ex) {
                logger.log(Level.SEVERE, "DriverException ", ex);
                // The user picks a token model and driver before the connection error is shown.
                this.displayPopupEtokenModel();
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), msgUtil.getValue("X_DEVICE_TOKEN_CONNECT"));
                switchFirmar(false); 
                return;
            }            
            // Certificates failing isOk are dropped; if none remain, the empty-list alert below is
            // shown.
            for (SofisCertificate cert : certs) {
                if (cert.isOk()) {
                    cboCertificados.getItems().add(cert);
                }
            }

            // The holder receives the filtered list, and the automatic path below takes its first
            // entry.
            holder.setCertificates(cboCertificados.getItems());
            if (cboCertificados.getItems().isEmpty()) {
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), msgUtil.getValue("MSG_EMPTY_CERTIFICADOS"));
                switchFirmar(false);                 
                return;
            }
            ClientService service = new ClientService();
            // With a single certificate there is nothing to choose. It is signed automatically
            // only when SIGN_IF_ONLY_ONE_CERTIFICATE_FOUND parses as true, and the buttons are
            // then disabled so the signature cannot be started twice. Otherwise the combo offers
            // the certificates, as it does when there are several.
            String firmar = cfgUtil.getValue("SIGN_IF_ONLY_ONE_CERTIFICATE_FOUND");
            if (cboCertificados.getItems().size() == 1 && BooleanUtils.toBoolean(firmar)) {
                cboCertificados.setVisible(false);
                cboCertificados.setDisable(true);
                holder.setCertificateSeleceted(holder.getCertificates().get(0));
                service.firmar(event, ke);
                btnSelectFile.setDisable(true);
                btnFirmar.setDisable(true);
                btnCancelar.setDisable(true);
            } else {
                cboCertificados.setVisible(true);
                cboCertificados.setDisable(false);
                switchFirmar(true);                 
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_APLICATION_DES"));
        }
    }

    /**
     * On: the sign button signs with the certificate chosen in the combo. Off: it loads the
     * certificates again.
     */
    private void switchFirmar(boolean habilitado){
        // setOnAction replaces the handler bound in FXML, so from now on every click runs this
        // lambda, with habilitado fixed at the value passed in.
        btnFirmar.setOnAction(e -> {
            if (habilitado) {
                holder.setCertificateSeleceted((SofisCertificate) cboCertificados.getValue());
                new ClientService().firmar(e, null);
            } else {
                cargarCertificados(e, null);
            }
        });
    }
    
    /**
     * Reads the ';'-separated STORE setting, where each name must match a
     * StoreManagment.store_types constant. Both supported kinds are PKCS11CertStoreImpl instances
     * that differ only in type (ETOKEN or FILE), and they are added in the order listed.
     */
    private void initStoreManagment() {

        String stores = cfgUtil.getValue("STORE");
        // StringTokenizer skips empty entries, so ";;" or a trailing ';' adds nothing.
        StringTokenizer st = new StringTokenizer(stores, ";");
        while (st.hasMoreTokens()) {
            String store = st.nextToken();
            try {
                // valueOf throws for an unknown or wrongly cased name; the catch below reports it,
                // and the loop goes on with the next entry.
                StoreManagment.store_types type = StoreManagment.store_types.valueOf(store);
                switch (type) {
                    case PKCS11:
                        PKCS11CertStoreImpl tokenStore = new PKCS11CertStoreImpl(PKCS11CertStoreImpl.PKCS11CertStoreType.ETOKEN, holder.getUserAgent(), null);
                        storeMg.addCertStore(tokenStore);
                        break;
                    case PKCS12:
                        PKCS11CertStoreImpl fileStore = new PKCS11CertStoreImpl(PKCS11CertStoreImpl.PKCS11CertStoreType.FILE, holder.getUserAgent(), null);
                        storeMg.addCertStore(fileStore);
                        break;
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception ", ex);
                alerta.displayAlertError(msgUtil.getValue("MSG_ALERT_HEADER_ERROR"), "initStoreManagment() ---> store no soportado");

            }
        }
    }

    /**
     * Labels each known token model with the library loadETokenLib finds for it, lets the user
     * pick one or browse for another driver, and passes that library to
     * verificarMetodosDisponibles.
     */
    public  void displayPopupEtokenModel() {

        PKCS11Util util = new PKCS11Util(cfgUtil,msgUtil);
        String ligAladdin = util.loadETokenLib("Aladdin", holder.getUserAgent());
        // A null or empty result leaves the label bare; otherwise a library "abc" turns the label
        // into "Aladdin (abc)".
        ligAladdin = (ligAladdin == null || ligAladdin.length() == 0) ? "" : " (" + ligAladdin + ")";
        String ligEPass2003 = util.loadETokenLib("ePass2003", holder.getUserAgent());
        ligEPass2003 = (ligEPass2003 == null || ligEPass2003.length() == 0) ? "" : " (" + ligEPass2003 + ")";
        String ligEPass3003auto = util.loadETokenLib("ePass3003Auto", holder.getUserAgent());
        ligEPass3003auto = (ligEPass3003auto == null || ligEPass3003auto.length() == 0) ? "" : " (" + ligEPass3003auto + ")";
        String ligGemalto = util.loadETokenLib("Gemalto", holder.getUserAgent());
        ligGemalto = (ligGemalto == null || ligGemalto.length() == 0) ? "" : " (" + ligGemalto + ")";
        String ligAbitab = util.loadETokenLib("ACSCryptoMate", holder.getUserAgent());
        ligAbitab = (ligAbitab == null || ligAbitab.length() == 0) ? "" : " (" + ligAbitab + ")";
        String empty = "---------";

        Object[] models = {empty, "Aladdin" + ligAladdin, "ePass2003" + ligEPass2003, "ePass3003Auto" + ligEPass3003auto,
            "Cédula de Identidad Electrónica" + ligGemalto, "Token de Abitab" + ligAbitab, "Otro"};

        // The chosen model and its library (the one in parentheses, or a file the user picks for
        // "Otro") get a config file, so the next signing attempt finds the token through it.
        ChoiceDialog<Object> dialogo = new ChoiceDialog<>(empty, models);
        dialogo.setHeaderText(msgUtil.getValue("MSG_SELECT_MODELO_TOKEN"));
        dialogo.initOwner(btnFirmar.getScene().getWindow());
        // A cancelled dialog yields the placeholder, which has no parentheses, so lib ends up null
        // and nothing is configured.
        String modelo = dialogo.showAndWait().orElse(empty).toString();
        // Takes the library from the label: "Aladdin (abc)" gives "abc", while "Otro" gives null
        // until the chooser below sets it.
        String lib = StringUtils.substringBetween(modelo, "(", ")");
        if (modelo.equals("Otro")) {
            FileChooser driver = new FileChooser();
            driver.setTitle(msgUtil.getValue("MSG_SELECT_DRIVER_TOKEN"));
            // A cancelled chooser leaves lib null, so nothing is configured.
            lib = Optional.ofNullable(driver.showOpenDialog(dialogo.getOwner())).map(File::getAbsolutePath).orElse(null);
        }
        if (lib != null) {
            try {
                util.verificarMetodosDisponibles(lib, modelo, holder.getUserAgent());
            } catch (IOException e) {
                logger.log(Level.SEVERE, "displayPopupEtokenModel ", e);
            }
        }
    }
}
