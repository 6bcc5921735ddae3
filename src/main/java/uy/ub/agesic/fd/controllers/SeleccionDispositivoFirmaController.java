/*
 * Runs the signing-device selection screen. On load it merges parameter overrides into the
 * configuration and message utilities, publishes them to the shared ProcesoHolder with a user
 * agent built from the OS and the home path, and then probes three configured groups of PKCS#11
 * devices. Each group gets a status text and a download link that shows only when nothing is
 * installed. Accepting, by click or ENTER, puts a new ProcesoDTO holding the chosen
 * MetodoFirmaEnum into the holder, closes this window and opens the DragAndDrop view. The probing
 * reads its configuration and user agent back from the holder, so the setup steps must run in
 * order.
 */
package uy.ub.agesic.fd.controllers;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.store.pkcs11.PKCS11ConfigFile;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.StageUtil;

public class SeleccionDispositivoFirmaController implements Initializable {

    @FXML
    private AnchorPane main;
    @FXML
    private ToggleGroup tgSelected1;
    @FXML
    private Button btnAceptar;
    @FXML
    private RadioButton rbTokenAbitab;
    @FXML
    private RadioButton rbTokenCorreo;
    @FXML
    private RadioButton rbArchivoDisco;
    @FXML
    private Button btnActualizar;
    @FXML
    private RadioButton rbCedulaIdentidad;
    @FXML
    private Button btnCancelar;
    @FXML
    private CheckBox cbxRecordar;
    @FXML
    private Text lblEstadoCedula;
    @FXML
    private Text lblEstadoCorreo;
    @FXML
    private Text lblTitulo;
    @FXML
    private Text lblSubTitulo;
    @FXML
    private Text lblEstadoAbitab;
    @FXML
    private Hyperlink linkDesSoftwareCedula;
    @FXML
    private Hyperlink linkDesSoftwareAbitab;
    @FXML
    private Hyperlink linkDesSoftwareCorreo;
    @FXML
    private ImageView logoAgesic;
    @FXML
    private Button btnProxy;

    /**
     * Shows the warning and error dialogs; every message passed to it is looked up through
     * msgUtil.
     */
    AlertasUtil alerta = new AlertasUtil();
    /**
     * Starts with no overrides; initOpciones replaces it with an instance built from the collected
     * opciones.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);
    /**
     * Process-wide holders shared with the other screens; this controller writes the selected
     * process, configuration and user agent into ProcesoHolder.
     */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();
    /**
     * Logs under the AppViewer class name, so these entries go to that logger rather than to one
     * named after this controller.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    /**
     * Replaced in initOpciones by an instance built from the override map; the device lists are
     * later read through the holder's copy.
     */
    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    /**
     * Override values found for configuration and message keys; built in initOpciones and also
     * handed to the holder.
     */
    private HashMap<String, String> opciones = null;
    /**
     * Static lookup behind getParams, shared by every instance; only keys present here become
     * overrides.
     */
    private static final HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The remember-choice box is hidden, and the disk-file option is disabled and hidden, so
        // only the three token options can be chosen with the mouse.
        cbxRecordar.setVisible(false);
        Image imageLogo = new Image(getClass().getResourceAsStream("/images/agesic-color.png"));
        logoAgesic.setImage(imageLogo);
        rbArchivoDisco.setDisable(true);
        rbArchivoDisco.setVisible(false);
        String locale = cfgUtil.getValue("LOCALE");
        msgUtil.setLocale(locale);
        // Must run before the probing, which reads DISPOSITIVOS_* values through
        // holder.getCfgUtil() and would fail on a null holder value.
        initOpciones();
        // Also needed before probing, because verificarTokens passes holder.getUserAgent() to the
        // config-file builder.
        initUserAgent();
        determinarDispositivosDisponibles();
        // Installs keyboard handlers last, after the links and buttons have been set up.
        initLinksAndButtons();
    }

    /**
     * Closes the window, stops the JavaFX runtime and ends the JVM with status 0, so nothing runs
     * after this handler.
     */
    @FXML
    private void cancel(ActionEvent event) throws IOException {
        StageUtil stage = new StageUtil();
        stage.close(event);
        Platform.exit();
        System.exit(0);
    }

    /**
     * Rejects the action with a warning when no option is selected; otherwise it closes this
     * window before opening the next one.
     */
    @FXML
    private void accept(ActionEvent event) {
        try {
            if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected()&&!rbArchivoDisco.isSelected()) {
                alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                return;
            }

            StageUtil stage = new StageUtil();
            stage.close(event);
            // Each branch sets the method, stores the proceso in the holder and only then opens
            // DragAndDrop, so the new view finds the proceso already in the holder. Only the first
            // selected option counts.
            ProcesoDTO proceso = new ProcesoDTO();
            String jxml = "DragAndDrop";

            if (rbCedulaIdentidad.isSelected()) {
                proceso.setMetodoFirma(MetodoFirmaEnum.CEDULA);
                holder.setProceso(proceso);
                stage.open(event, jxml);
                return;
            }

            if (rbTokenAbitab.isSelected()) {
                proceso.setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                holder.setProceso(proceso);
                stage.open(event, jxml);
                return;
            }

            if (rbTokenCorreo.isSelected()) {
                proceso.setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                holder.setProceso(proceso);
                stage.open(event, jxml);
                return;
            }

            if (rbArchivoDisco.isSelected()) {
                proceso.setMetodoFirma(MetodoFirmaEnum.P12);
                holder.setProceso(proceso);
                stage.open(event, jxml);
                return;
            }

        } catch (Exception e) {
            System.out.println(e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    /**
     * Keyboard twin of accept, acting only on ENTER. It closes the window it takes from the source
     * node's scene rather than going through StageUtil.close, then follows the same branches.
     */
    @FXML
    private void pressAccept(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            try {
                if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected()&&!rbArchivoDisco.isSelected()) {
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                    return;
                }
                Node nodeClose = (Node) event.getSource();
                Stage stg = (Stage) nodeClose.getScene().getWindow();
                stg.close();
                ProcesoDTO proceso = new ProcesoDTO();
                String jxml = "DragAndDrop";
                StageUtil stage = new StageUtil();
                if (rbCedulaIdentidad.isSelected()) {
                    proceso.setMetodoFirma(MetodoFirmaEnum.CEDULA);
                    holder.setProceso(proceso);
                    stage.open(event, jxml);
                    return;
                }

                if (rbTokenAbitab.isSelected()) {
                    proceso.setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                    holder.setProceso(proceso);
                    stage.open(event, jxml);
                    return;
                }

                if (rbTokenCorreo.isSelected()) {
                    proceso.setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                    holder.setProceso(proceso);
                    stage.open(event, jxml);
                    return;
                }

                if (rbArchivoDisco.isSelected()) {
                    proceso.setMetodoFirma(MetodoFirmaEnum.P12);
                    holder.setProceso(proceso);
                    stage.open(event, jxml);
                    return;
                }

            } catch (Exception e) {
                System.out.println(e);
                alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
            }
        }
    }

    /**
     * Stores the user agent, or null when it can't be built, together with the user home directory
     * in the shared holder.
     */
    private void initUserAgent() {
        holder.setUserAgent(getBrowserIfo());
        holder.setUserHomePath(System.getProperty("user.home"));
    }

    /**
     * Builds the override map in two passes. First every configuration key is looked up in params
     * and any non-null value is kept. The config utility is rebuilt from those values so that
     * LOCALE can come from an override. Then the message keys for that locale are checked the same
     * way into the same map. A failure on one key is logged at SEVERE with the key as its message,
     * and the loop goes on.
     */
    private void initOpciones() {
        opciones = new HashMap<>();
        if (cfgUtil == null) {
            cfgUtil = new ConfigurationUtil(null);
        }
        for (String key : cfgUtil.keySet()) {
            try {
                String keyValue = getParams(key);
                if (keyValue != null) {
                    opciones.put(key, keyValue);
                }
            } catch (Exception w) {
                Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, key, w);
            }
        }
        // From here on, cfgUtil reflects the overrides gathered in the first pass, and the LOCALE
        // read below comes from it.
        cfgUtil = new ConfigurationUtil(opciones);
        if (msgUtil == null) {
            msgUtil = new MessagesUtil(null);
        }

        String locale = cfgUtil.getValue("LOCALE");
        msgUtil.setLocale(locale);
        for (String key : msgUtil.keySet()) {
            try {
                String keyValue = getParams(key);
                if (keyValue != null) {
                    opciones.put(key, keyValue);
                }
            } catch (Exception w) {
                Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, key, w);
            }
        }
        msgUtil = new MessagesUtil(opciones);
        // Publishes all three objects to the holder so later code reads the same configuration and
        // messages.
        holder.setCfgUtil(cfgUtil);
        holder.setOpciones(opciones);
        holder.setMsgUtil(msgUtil);
    }

    /**
     * Wraps the OS name and version in fixed browser-style text so the user-agent parser can
     * report the operating system. For example, a Linux system yields text containing "(Linux
     * <version>; WOW64; ...)". Returns null if parsing throws.
     */
    public UserAgent getBrowserIfo() {
        try {
            UserAgent uAgent = new UserAgent("User-agent header sent: Mozilla/5.0 (" + OSValidator.getOSName() + " " + OSValidator.getOSVersion() + "; WOW64; rv:42.0) Gecko/20100101 Firefox/42.0");
            return uAgent;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the override for a key, or null when params has no entry for it.
     */
    public String getParams(String key) {
        return params.get(key);
    }

    /**
     * Se verifica y determina la cantidad de dispositivos de firma digital
     * disponibles
     *
     * @return <Integer> cantidad de dispositivos conectados OK
     */
    private int determinarDispositivosDisponibles() {
        // The three groups are handled the same way. The status key doubles as the message key and
        // as the image name, for example "/images/DEV-CONNECTED.png".
        int cantDispositivos = 0;
        final String devNotAvailable = "DEV-NOT-AVAILABLE";
        final String devDisconected = "DEV-DISCONECTED";
        final String devConected = "DEV-CONNECTED";
        final String imagesPath = "/images/";
        final String extension = ".png";
        // A ";"-separated list, so "a;b" probes two device names, a and b.
        String[] dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CEDULA").split(";");
        int[] tokens = verificarTokens(dispositivos);
        int tokensInstalados = tokens[0];
        int tokensConectados = tokens[1];
        // Nothing installed gives DEV-NOT-AVAILABLE. Installed but none connected gives
        // DEV-DISCONECTED. Otherwise the status is DEV-CONNECTED; for example, tokens {2, 0} gives
        // DEV-DISCONECTED.
        String estado = tokensInstalados < 1 ? devNotAvailable : tokensConectados < 1 ? devDisconected : devConected;
        lblEstadoCedula.setText(msgUtil.getValue(estado));
        Image imageEstadoCedula = new Image(getClass().getResourceAsStream(imagesPath + estado + extension));
        // The download link shows only when no device of the group is installed.
        linkDesSoftwareCedula.setVisible(estado.equals(devNotAvailable));
        // Only connected devices add to the total that is returned.
        cantDispositivos += tokensConectados;

        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_ABITAB").split(";");
        tokens = verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        estado = tokensInstalados < 1 ? devNotAvailable : tokensConectados < 1 ? devDisconected : devConected;
        lblEstadoAbitab.setText(msgUtil.getValue(estado));
        Image imageEstadoAbitab = new Image(getClass().getResourceAsStream(imagesPath + estado + extension));

        linkDesSoftwareAbitab.setVisible(estado.equals(devNotAvailable));
        cantDispositivos += tokensConectados;
        dispositivos = holder.getCfgUtil().getValue("DISPOSITIVOS_CORREO").split(";");
        tokens = verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        estado = tokensInstalados < 1 ? devNotAvailable : tokensConectados < 1 ? devDisconected : devConected;
        lblEstadoCorreo.setText(msgUtil.getValue(estado));
        Image imageEstadoCorreo = new Image(getClass().getResourceAsStream(imagesPath + estado + extension));
        linkDesSoftwareCorreo.setVisible(estado.equals(devNotAvailable));
        cantDispositivos += tokensConectados;

        return cantDispositivos;
    }

    /**
     * Probes each configured device name and returns {installed, connected}. A device counts as
     * installed when a PKCS#11 config file could be created for it, and as connected only when its
     * registered provider exposes at least one service. An IOException on one device is logged,
     * and the other devices are still checked.
     */
    private int[] verificarTokens(String[] dispositivos) {
        int tokensInstalados = 0;
        int tokensConectados = 0;
        final String sunPKCS11Str = "SunPKCS11-";
        final String property = "java.io.tmpdir";
        String tempDir = System.getProperty(property);
        String pathSeparator = File.separator;
        // Adds a trailing separator so the temp path joins cleanly with the device name, giving
        // for example "/tmp/" + name + ".cfg".
        if (!tempDir.endsWith(pathSeparator)) {
            tempDir += pathSeparator;
        }
        for (String dispositivo : dispositivos) {
            // An I/O error on one device is logged, and the loop goes on with the next device.
            try {
                // A null result from createConfigFile means the device is neither installed nor
                // probed further.
                PKCS11ConfigFile f = new PKCS11ConfigFile(holder.getCfgUtil());
                String configFilePath = tempDir + dispositivo + ".cfg";
                PKCS11 sunPKCS = f.createConfigFile(configFilePath, dispositivo, holder.getUserAgent());
                if (sunPKCS != null) {
                    tokensInstalados++;
                    try {
                        // Removes any provider left by an earlier probe, such as a refresh, so
                        // that the newly configured one can be registered under the same name.
                        Security.removeProvider(sunPKCS11Str + dispositivo);
                        if (Security.getProvider(sunPKCS11Str + dispositivo) == null) {
                            // Builds a new SunPKCS11 instance from the file just written; the
                            // lookup below finds it only if the configured name equals the device
                            // name.
                            SunPKCS11 sunPKCS11 = (SunPKCS11) Security.getProvider("SunPKCS11").configure(configFilePath);
                            Security.addProvider(sunPKCS11);
                            Provider prov = Security.getProvider(sunPKCS11Str + dispositivo);
                            // A provider with no services counts as installed but not connected.
                            if (!(prov == null || prov.getServices().isEmpty())) {
                                tokensConectados++;
                            }
                        }
                    } catch (Exception ex) {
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
     * Re-runs the probe so the status labels and links reflect devices plugged in or removed since
     * the screen opened.
     */
    @FXML
    private void actualizar(ActionEvent event) {
        determinarDispositivosDisponibles();
    }

    /**
     * Opens a fixed driver download page in the system browser.
     */
    @FXML
    private void descargarSoftwareCedula(ActionEvent event) {
        AppViewer app = new AppViewer();
        app.openBrowser("https://www.gub.uy/agencia-gobierno-electronico-sociedad-informacion-conocimiento/firma-digital/drivers-para-usar-cedula-digital");
    }

    /**
     * Windows users are sent to a support page, while other systems get a direct archive download.
     */
    @FXML
    private void descargarSoftwareAbitab(ActionEvent event) {
        AppViewer app = new AppViewer();
        if (OSValidator.getOperatingSystem().equalsIgnoreCase("WINDOWS")) {
            app.openBrowser("https://iddigital.com.uy/es/ayuda-y-soporte/software/");
        } else {
            app.openBrowser("https://www.iddigital.com.uy/media/filer_public/c4/fe/c4fe17f0-233c-4522-8ced-f5cc66723a6c/tokeniddigitaladmin_v4500.zip");
        }
    }

    /**
     * Opens the same archive download that non-Windows systems get for the other token.
     */
    @FXML
    private void descargarSoftwareCorreo(ActionEvent event) {
        AppViewer app = new AppViewer();
        app.openBrowser("https://www.iddigital.com.uy/media/filer_public/c4/fe/c4fe17f0-233c-4522-8ced-f5cc66723a6c/tokeniddigitaladmin_v4500.zip");
    }

    /**
     * Opens the Configuration view with a fresh, empty ProcesoDTO in the holder; unlike accept, it
     * leaves this window open.
     */
    @FXML
    private void proxy(ActionEvent event) {
        try {
            StageUtil stage = new StageUtil();
            ProcesoDTO proceso = new ProcesoDTO();
            String jxml = "Configuration";
            holder.setProceso(proceso);
            stage.open(event, jxml);

        } catch (Exception e) {
            System.out.println(e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    /**
     * Keyboard version of cancel, acting only on ENTER; it closes the window found through the
     * source node, then exits the JVM.
     */
    @FXML
    private void pressCancel(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ENTER) {
            Node nodeClose = (Node) ke.getSource();
            Stage stage = (Stage) nodeClose.getScene().getWindow();
            stage.close();
            Platform.exit();
            System.exit(0);
        }
    }

    /**
     * Makes ENTER act like a click on the links and buttons by calling the same handlers with a
     * new, sourceless ActionEvent. For the radio buttons, ENTER toggles the focused option and
     * clears the other two. Pressing ENTER on an option that is already selected leaves nothing
     * selected, and accept then shows its warning. rbArchivoDisco is never touched here because it
     * is hidden.
     */
    private void initLinksAndButtons() {
        linkDesSoftwareCedula.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                descargarSoftwareCedula(new ActionEvent());
            }
        });

        linkDesSoftwareAbitab.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                descargarSoftwareAbitab(new ActionEvent());
            }
        });

        linkDesSoftwareCorreo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                descargarSoftwareCorreo(new ActionEvent());
            }
        });

        btnProxy.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                proxy(new ActionEvent());
            }
        });

        btnActualizar.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                actualizar(new ActionEvent());
            }
        });
        rbCedulaIdentidad.setOnKeyPressed((KeyEvent event) -> {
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
        rbTokenAbitab.setOnKeyPressed((KeyEvent event) -> {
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

        rbTokenCorreo.setOnKeyPressed((KeyEvent event) -> {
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
