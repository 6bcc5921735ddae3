/*
 * Loads FXML views and shows them in new windows owned by the stage currently kept in the shared
 * StageHolder, giving them the app icon, the holder's resizable setting and, in most cases, the
 * stylesheet and the app title. The open methods then store the new window in StageHolder, so the
 * next window or alert becomes its child, while openDialog and openShowAndWait leave the holder
 * unchanged. Window and alert size constants and the title built from configuration are static for
 * use by other classes.
 */
package uy.ub.agesic.fd.utils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.controllers.FirmarController;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;

public class StageUtil {

    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();
    /**
     * Must be declared before version, because field initializers run in textual order and version
     * reads its value from this object.
     */
    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);

    private Scene scene;
    private Stage stage;

    public final String version = cfgUtil.getValue("VERSION");

    // tamaño de ventanas para ventanas emergentes por tipo
    public static final Integer WIDTH = 650;
    public static final Integer HEIGHT = 390;

    /**
     * AlertasUtil reads these pane sizes; the BIG pair is used for the proxy warning.
     */
    public static final Integer WIDTH_ALERT = 650;
    public static final Integer WIDTH_ALERT_BIG = 680;
    public static final Integer HEIGHT_ALERT = 290;
    public static final Integer HEIGHT_ALERT_BIG = 330;

    public static final Integer WIDTH_VISOR_PDF = 1250;
    public static final Integer HEIGHT_VISOR_PDF = 700;

    public static String NAME = "firma.gub.uy";
    public static String TITLE;

    /**
     * TITLE is static but rewritten on each construction, so it stays null until a StageUtil
     * exists; e.g. a VERSION of "x" gives "firma.gub.uy x".
     */
    public StageUtil() {
        TITLE = NAME + " " + version;
    }

    /**
     * On failure it shows an alert and throws the IOException on to the caller.
     */
    public Parent loadFXML(String nameFxml) throws IOException {
        try {
            // The name comes without extension and resolves relative to AppViewer's package, e.g.
            // "firmar" loads firmar.fxml beside that class.
            FXMLLoader fxmlLoader = new FXMLLoader(AppViewer.class.getResource(nameFxml + ".fxml"));
            return fxmlLoader.load();
        } catch (IOException io) {
            Logger.getLogger(FirmarController.class.getName()).log(Level.SEVERE, null, io);
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError("Error: ", io.getMessage());
            throw io;
        }
    }

    /**
     * Uses the caller's title and no stylesheet; a load failure first gets loadFXML's alert, then
     * this catch shows a second alert naming the FXML and does not rethrow.
     */
    public void open(String fxml, String title) throws IOException {
        try {
            Scene scene = new Scene(loadFXML(fxml));
            Stage dialogStage = new Stage();
            dialogStage.setTitle(title);
            dialogStage.isAlwaysOnTop();
            dialogStage.setScene(scene);
            Image icono = new Image(getClass().getResource("/images/favicon.png").toExternalForm());
            dialogStage.getIcons().add(icono);
            dialogStage.setResizable(stageHolder.isResizable());
            // Modality and owner must be set before show(); the owner is read from the holder
            // before the holder switches to the new window, so each window is owned by the
            // previous one.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(stageHolder.getStage());
            dialogStage.show();
            stageHolder.setStage(dialogStage);
        } catch (IOException io) {
            Logger.getLogger(FirmarController.class.getName()).log(Level.SEVERE, null, io);
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError("Error", "Error al abrir la siguiente ventana --->" + fxml);
        }
    }

    /**
     * Load failures reach the caller after loadFXML's alert. Afterwards the holder points at the
     * new window, so later windows and alerts attach to it.
     */
    public void open(Event event, String nameFxml) throws IOException {
        scene = new Scene(loadFXML(nameFxml));
        Stage dialogStage = new Stage();
        dialogStage.setTitle(TITLE);
        dialogStage.isAlwaysOnTop();
        dialogStage.setScene(scene);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        Image icono = new Image(getClass().getResource("/images/favicon.png").toExternalForm());
        dialogStage.getIcons().add(icono);
        dialogStage.setResizable(stageHolder.isResizable());
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(stageHolder.getStage());
        dialogStage.show();
        stageHolder.setStage(dialogStage);
    }

    /**
     * Same setup as open(Event, String) but the holder keeps the current stage, so windows opened
     * afterwards are still owned by the caller's window.
     */
    public void openDialog(Event event, String nameFxml) throws IOException {
        scene = new Scene(loadFXML(nameFxml));
        Stage dialogStage = new Stage();
        dialogStage.setTitle(TITLE);
        dialogStage.isAlwaysOnTop();
        dialogStage.setScene(scene);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        Image icono = new Image(getClass().getResource("/images/favicon.png").toExternalForm());
        dialogStage.getIcons().add(icono);
        dialogStage.setResizable(stageHolder.isResizable());
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(stageHolder.getStage());
        dialogStage.show();
    }

    /**
     * showAndWait blocks until this window closes and must be called on the JavaFX application
     * thread; the holder is left unchanged.
     */
    public void openShowAndWait(Event event, String nameFxml) throws IOException {
        scene = new Scene(loadFXML(nameFxml));
        Stage dialogStage = new Stage();
        dialogStage.setTitle(TITLE);
        dialogStage.isAlwaysOnTop();
        dialogStage.setScene(scene);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        Image icono = new Image(getClass().getResource("/images/favicon.png").toExternalForm());
        dialogStage.getIcons().add(icono);
        dialogStage.setResizable(stageHolder.isResizable());
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(stageHolder.getStage());
        dialogStage.showAndWait();
    }

    /**
     * Closes the window holding the node that fired the event and keeps it in the stage field for
     * getStage; the source must be a Node shown in a Stage or the casts fail.
     */
    public void close(Event event) {
        Node nodeClose = (Node) event.getSource();
        stage = new Stage();
        stage = (Stage) nodeClose.getScene().getWindow();
        stage.close();
    }

    /**
     * Shows a transparent, undecorated 450 by 300 window with the loader animation, owned by the
     * holder's stage; the window is neither returned nor stored in the holder.
     */
    public void openLoading() throws IOException {
        Stage dialogStage = new Stage();
        StackPane root = new StackPane();
        Image image = new Image(getClass().getResource("/images/loader.gif").toExternalForm());
        ImageView imageView = new ImageView(image);
        Text textDescription = new Text();
        textDescription.setText("Firmando lote de  archivos");
        textDescription.setFont(Font.font(null, FontWeight.BOLD, 24));
        textDescription.setStyle("-fx-font-size: 20px;");
        textDescription.setTextAlignment(TextAlignment.CENTER);
        root.getChildren().addAll(imageView);
        StackPane.setAlignment(imageView, Pos.TOP_CENTER);
        StackPane.setAlignment(textDescription, Pos.CENTER);
        Scene scene = new Scene(root, 450, 300);
        dialogStage.setScene(scene);
        dialogStage.setResizable(stageHolder.isResizable());
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(stageHolder.getStage());
        dialogStage.show();
    }

    /**
     * Setea el titulo de la ventana.
     *
     * @param newTitle
     */
    public void setStageTitle(String newTitle) {
        // Acts on the holder's current stage, which is the window most recently opened through
        // open, not necessarily the focused one.
        stageHolder.getStage().setTitle(newTitle);
    }

    /**
     * Returns the window last closed through close(Event), or null before any such call.
     */
    public Stage getStage() {
        return stage;
    }

}
