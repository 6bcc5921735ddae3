/*
 * Reads the signing parameters and checks the client version, then opens either the
 * device-selection screen or the file display for a loaded process. main sets up a log file in the
 * temp directory and registers the BouncyCastle provider. It then feeds the parameter file to
 * setearParametros (the first argument, or on Mac the file passed to the open-file handler) and
 * calls launch. loadFile stores the fields of that file in the ProcesoHolder, and start reads them
 * back through isParameters, so the two calls rely on getInstance returning the same holder.
 * validarVersion runs before any main window opens and may end the process.
 */
package uy.ub.agesic.fd.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.icepdf.ri.util.PropertiesManager;

import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.controllers.DisplayFilesController;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.HandlerOpenFileMac;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.StageUtil;

public class AppViewer extends Application {

	/**
	 * main attaches the file handler to this named logger, and ClientService asks for the same
	 * name, so its records also go to the log file.
	 */
	private static final Logger logger =
	        Logger.getLogger(AppViewer.class.getName());

	PropertiesManager properties = new PropertiesManager(
	        System.getProperties(), ResourceBundle.getBundle(
	                "org.icepdf.ri.resources.MessageBundle"));

    /**
     * main and start run on different AppViewer instances, so parameters read in main reach start
     * only through this holder.
     */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    MessagesUtil msgUtil = new MessagesUtil(null);
    /**
     * Static so that the value set in main before launch is seen by the instance JavaFX creates;
     * start compares it with "MAC", so it needs main to have run first.
     */
    private static String os;
    private StageHolder stageHolder = StageHolder.getInstance();


    public static void main(String[] args) throws Exception {

        //crear archivo de log
        String rutaArchivoLog = System.getProperty("java.io.tmpdir");
        // The separator is appended only when missing, so a temp directory given with or without a
        // trailing separator both yield the directory followed by "Firmagubuy.log".
        if (!rutaArchivoLog.endsWith(File.separator)) {
            rutaArchivoLog = rutaArchivoLog + File.separator;
        }
        rutaArchivoLog = rutaArchivoLog + "Firmagubuy.log";

        // Append mode keeps the entries of earlier runs in the same file.
        java.util.logging.FileHandler logHandler = new java.util.logging.FileHandler(rutaArchivoLog, true);
        logHandler.setFormatter(new java.util.logging.SimpleFormatter());
        logger.addHandler(logHandler);
        logger.log(Level.INFO, "Archivo de log:: {0}", rutaArchivoLog);

        os = OSValidator.getOperatingSystem();
        logger.log(Level.INFO, "OS: {0}", os);

        // BouncyCastle va después de los proveedores del JDK: así ICEpdf no lo pone delante al abrir
        // un PDF y el almacén PKCS12 del JDK sigue descifrando los .p12 con AES con sus propios cifrados.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

        // On Mac the document arrives through the open-file handler rather than args, so main
        // stores no parameters here and start reads HandlerOpenFileMac.file; an exception from
        // launch is only logged.
        if (os.equalsIgnoreCase("MAC")) {
            try {
                java.awt.Desktop macApp = java.awt.Desktop.getDesktop();
                HandlerOpenFileMac hOpenFileMac = new HandlerOpenFileMac();
                //handler que se ejecuta cuando se abre el archivo.
                macApp.setOpenFileHandler(hOpenFileMac);
             
                launch(args);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error al invocar el programa HandlerOpenFileMac ", ex);
            }

        } else {
            // This instance only loads args[0] into the holder before launch; JavaFX builds its
            // own instance to call start.
            AppViewer app = new AppViewer();
            app.setearParametros(args);
            launch(args);
        }
        
       
    }

    /**
     * When validarVersion returns false no window is shown. Otherwise complete parameters open
     * DisplayFilesController on the primary stage, and without them the device-selection FXML is
     * shown.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {

        //controlando evento cuando se le hace doble click
        if ((os.equalsIgnoreCase("MAC") && HandlerOpenFileMac.file != null) && !StringUtils.isBlank(HandlerOpenFileMac.file.getAbsolutePath())) {
            // The Mac double-click file is parsed here, inside the JavaFX instance, because main
            // skipped setearParametros on Mac.
            setearParametros(new String[]{HandlerOpenFileMac.file.getAbsolutePath()});
        }

        // This may show dialogs or exit the JVM before any window appears.
        if (validarVersion(primaryStage)) {
            //valido si vino parametros por linea de comando
            if (!this.isParameters()) {

                //si no vino parametros vengo de inicio de programa
                StageUtil stageUtil = new StageUtil();
                //Viewport
                Scene scene = new Scene(stageUtil.loadFXML("SeleccionDispositivoFirma"));
                scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
                Image icono = new Image(getClass().getResourceAsStream("/images/favicon.png"));
                primaryStage.getIcons().add(icono);
                primaryStage.setScene(scene);
                primaryStage.sizeToScene();
                primaryStage.centerOnScreen();
                primaryStage.setTitle(StageUtil.TITLE);
                // The stage goes into the StageHolder before show, so code using that holder can
                // reach the primary stage.
                primaryStage.setResizable(stageHolder.isResizable());
                stageHolder.setStage(primaryStage);
                primaryStage.show();

            } else {
                //vengo de parametros
                DisplayFilesController dispay = new DisplayFilesController();
                dispay.initialize(primaryStage);
            }

        }

        // Until the stored flag equals "true", the terms-and-conditions window opens on every
        // start, on top of whatever window start already showed. An empty ProcesoDTO is set only
        // when no process was loaded yet (a parameter file's process stays).
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        // A missing key defaults to "", which never equals "true", so a first start always opens
        // the terms window.
        if (!prefs.get("YA_INGRESO_RESPUESTA_ESTADISTICAS", "").equals(Boolean.TRUE.toString())) {
            try {
                StageUtil stage = new StageUtil();
                ProcesoDTO proceso = new ProcesoDTO();
                String jxml = "ConfirmarTerminosYCondiciones";
                if (holder.getProceso() == null) {
                    holder.setProceso(proceso);
                }
                stage.open(jxml, "");
                return;
            } catch (Exception e) {
                // A failure here goes to standard output, not to the log file.
                System.out.println(e);
            }
        }

    }


    /**
     * Limits the chooser to .firmagubuy files and wraps the chosen path in a one-element array for
     * setearParametros; cancelling or choosing a nonexistent file ends the JVM with status 1.
     */
    private String[] loadFileConfig(Stage primaryStage) {
        //abrir file chooser
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccione el archivo .firmagubuy descargado de la plataforma");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Archivos PFEA (*.firmagubuy)", "*.firmagubuy");
        chooser.getExtensionFilters().add(extFilter);
        File file = chooser.showOpenDialog(primaryStage);
        if (file != null && file.exists()) {
            logger.log(Level.INFO, "Path de documento de configuración {0}...", file.getAbsolutePath());
            return new String[]{file.getAbsolutePath()};
        } else {
            logger.log(Level.WARNING, "No se encontro documento de configuración{0}...", "");
            System.exit(1);
        }
        return new String[0];
    }

    private boolean isParameters() {
        return !StringUtils.isBlank(holder.getParemeterIdentifier()) && !StringUtils.isBlank(holder.getParemeterPassword()) && !StringUtils.isBlank(holder.getParemeterUrl());
    }

    private void setearParametros(String[] args) {
        try {
            if (args.length < 1) {
                logger.log(Level.WARNING, "Parametros no encontrados");
            } else {
                loadFile(args[0]);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Excepction ", e);
        }
    }

    /**
     * The order is file chooser, parse, parameter check, version check, then the file display;
     * incomplete parameters exit with status 1.
     */
    private void opcionUploadFileConfing(Stage stage) throws Exception {

        setearParametros(this.loadFileConfig(stage));
        if (this.isParameters()) {
            if (validarVersion(stage)) {
                DisplayFilesController dispay = new DisplayFilesController();
                dispay.initialize(stage);
            }

        } else {
            logger.log(Level.WARNING, "No se encontro documento {0}...", "");
            System.exit(1);
        }
    }

    /**
     * Returns true when startup should go on. A null response gives a proxy warning and true, a
     * URL response gives the download dialog, exactly "ok" gives true, any other text gives an
     * error alert and false, and an exception gives true.
     */
    private boolean validarVersion(Stage primaryStage) throws Exception {
        try {
            String version = cfgUtil.getValue("VERSION");
            ClientService service = new ClientService();
            String response = service.validarVersion(version);

            // ClientService.validarVersion returns null on any failure, so an unreachable server
            // only warns and does not block startup.
            if (response == null) {
                AlertasUtil alerta = new AlertasUtil();
                alerta.displayAlertWarningConProxy(msgUtil.getValue("MSG_FAIL_VALIDATE_VERSION_CON_PROXY"));
                return true;
            }

            // A URL response is treated as a download base: the OS name and "/firmagubuy.zip" are
            // appended directly, so a response "R" on "MAC" opens "RMAC/firmagubuy.zip".
            if (response.startsWith("http://") || response.startsWith("https://") || response.startsWith("ftp://")) {
                //modal de descargar aplicacion ya uqe es una direccion
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(msgUtil.getValue("MSG_ALERT_HEADER_WARNING"));
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.getDialogPane().getStylesheets().add(
                        getClass().getResource("/css/style.css").toExternalForm());
                alert.getDialogPane().getStyleClass().add("alerta2");
                ButtonType btnDescargar = new ButtonType(msgUtil.getValue("DOWNLOAD_HERE"), ButtonBar.ButtonData.OK_DONE);
                ButtonType btnSalir = new ButtonType(msgUtil.getValue("OUT"), ButtonBar.ButtonData.CANCEL_CLOSE);
                ButtonType btnContinuar = new ButtonType(msgUtil.getValue("DOWNLOAD_LATER"), ButtonBar.ButtonData.LEFT);
                List<ButtonType> btns = new ArrayList<>();
                alert.setHeaderText(msgUtil.getValue("MSG_DESCRIPTION_DOWNLOAD"));
                alert.getDialogPane().setMinSize(StageUtil.WIDTH_ALERT.intValue(), StageUtil.HEIGHT_ALERT.intValue());
                alert.setResizable(false);
                btns.add(btnDescargar);
                btns.add(btnContinuar);
                btns.add(btnSalir);
                alert.getButtonTypes().setAll(btns);

                Optional<ButtonType> result = alert.showAndWait();
                // The result is compared by reference with the ButtonType instances put into the
                // dialog; any other outcome returns false.
                if (result.isPresent() && result.get() == btnDescargar) {
                    openBrowser(response + os + "/firmagubuy.zip");
                    // Platform.exit stops JavaFX and System.exit(0) then ends the JVM.
                    Platform.exit();
                    System.exit(0);
                    return false;
                } else if (result.isPresent() && result.get() == btnSalir) {
                    Platform.exit();
                    System.exit(0);
                    return false;
                } else if (result.isPresent() && result.get() == btnContinuar) {
                    AlertasUtil alerta = new AlertasUtil();
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_VERSION_WARNING"));
                    return true;
                } else {
                    return false;
                }
            } else {
                // The comparison is exact and case-sensitive.
                if (response.equals("ok")) {
                    return true;
                } else {
                    AlertasUtil alerta = new AlertasUtil();
                    alerta.displayAlertError(msgUtil.getValue("ERROR_INICIO"), msgUtil.getValue("MSG_FAIL_VERSION"));
                    return false;
                }

            }
        } catch (Exception e) {
            // The exception is only logged and true is returned, so a failed check never stops
            // startup.
            logger.log(Level.SEVERE, "", e);
            return true;
        }
    }

    /**
     * Uses this Application's HostServices to open the URL in the system's default handler.
     */
    public void openBrowser(String url) {
        getHostServices().showDocument(url);

    }

    public List<String> loadFile(String path) throws IOException {
        BufferedReader bufferedReader = null;
        List<String> lines = new ArrayList<>();
        try {
            File file = null;
            String readLine = "";
            Integer lineNumber = 0;
            file = new File(path);
            bufferedReader = new BufferedReader(
                    new FileReader(file));

            while ((readLine = bufferedReader.readLine()) != null) {
                // The untrimmed line is kept in the result; lines after the fifth appear only
                // there.
                lines.add(readLine);
                switch (++lineNumber) {
                    case 1:
                        holder.setParemeterIdentifier(readLine.trim());
                        break;
                    case 2:
                        holder.setParemeterPassword(readLine.trim());
                        break;
                    case 3:
                        holder.setParemeterMetodo(MetodoFirmaEnum.valueOf(readLine.trim()));
                        break;
                    case 4:
                        holder.setParemeterUrl(readLine.trim());
                        break;
                    case 5:
                        holder.setParemeterSistema(readLine.trim());
                        break;
                }
            }
        } catch (IOException ioe) {
            // A missing file or read error is only logged; the lines read so far are returned and
            // the holder keeps whatever fields were already set.
            logger.log(Level.SEVERE, "IOException ", ioe);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "IOException ", e);
                }
            }
        }
        return lines;
    }
}
