package uy.ub.agesic.fd.utils;

import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Modality;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;

/**
 * Shared helper for the application's modal dialogs; every alert is owned by the stage currently
 * held in StageHolder.
 */
public class AlertasUtil {
    MessagesUtil msgUtil = new MessagesUtil(null);
    private final ProcesoHolder  holder = ProcesoHolder.getInstance();
    private final StageHolder stageHolder = StageHolder.getInstance();
    /**
     * Both strings are read once when the instance is built, after msgUtil above, since field
     * initializers run in declaration order.
     */
    private final String MSG_ALERT_TITLE = msgUtil.getValue("MSG_ALERT_TITLE");
    private final String MSG_ALERT_HEADER_CONFIRM = msgUtil.getValue("MSG_ALERT_HEADER_CONFIRM");


    private final String styleCSSPath = "/css/style.css";
    private final String alertaClase = "alerta";


    /**
     * Blocks until the user closes the dialog; header and message are shown exactly as given.
     */
    @FXML
    public void displayAlertError(String header, String msj) {
        // Se crea el objeto de alerta
        Alert alert = new Alert(Alert.AlertType.ERROR);
        // Se setea el título, en este caso vacío ""
        alert.setTitle("");
        // Se le asigna la ruta y el css
        alert.getDialogPane().getStylesheets().add(getClass().getResource(styleCSSPath).toExternalForm());
        // The "alerta" style class lets style.css target only these dialog panes.
        alert.getDialogPane().getStyleClass().add(alertaClase);
        // Se le setea el texto del Header
        alert.setHeaderText(header);
        // Tamaño de la hoja
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(StageUtil.WIDTH_ALERT, StageUtil.HEIGHT_ALERT);
        // Texto del alert
        alert.setContentText(msj);
        // Lo inicializamos, con esto el usuario no puede interactuar con lo demás
        alert.initModality(Modality.APPLICATION_MODAL);
        // The owner has to be set before showAndWait; if the held stage is null the alert has no
        // owner window.
        alert.initOwner(stageHolder.getStage());
        // Se muestra la alerta y se espera a la acción del usuario
        alert.showAndWait();
    }

    /**
     * Same as the error alert, but the header always comes from MSG_ALERT_HEADER_WARNING.
     */
    @FXML
    public void displayAlertWarning(String msj) {
        // Se crea el objeto de alerta
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // Se setea el título, en este caso vacío ""
        alert.setTitle("");
        // Se le asigna la ruta y el css
        alert.getDialogPane().getStylesheets().add(getClass().getResource(styleCSSPath).toExternalForm());
        alert.getDialogPane().getStyleClass().add(alertaClase);
        alert.getDialogPane().setPrefSize(StageUtil.WIDTH_ALERT.intValue(), StageUtil.HEIGHT_ALERT.intValue());
        // Se le setea el texto del Header
        alert.setHeaderText(msgUtil.getValue("MSG_ALERT_HEADER_WARNING"));
        // Texto del alert
        alert.setContentText(msj);
        // Ventana de tamaño variable
        alert.setResizable(true);
        // Lo inicializamos, con esto el usuario no puede interactuar con lo demás
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(stageHolder.getStage());
        // Se muestra la alerta y se espera a la acción del usuario
        alert.showAndWait();
    }

    /**
     * Returns true only when "Sí" is chosen; "No" gives false.
     */
    @FXML
    public boolean displayAlertYesNo(String header, String msj) {
        boolean output = false;
        // Se crea el objeto de alerta
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Se setea el título de confirmación
        alert.setTitle(msgUtil.getValue("MSG_ALERT_HEADER_CONFIRM"));

        alert.getDialogPane().getStylesheets().add(getClass().getResource(styleCSSPath).toExternalForm());
        alert.getDialogPane().getStyleClass().add(alertaClase);

        // Keeps the pane from shrinking below its preferred height, so longer text is not cut off.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        // Se le setea el texto del Header
        alert.setHeaderText(header);
        // Texto del alert
        alert.setContentText(msj);
        // Ventana de tamaño variable
        alert.setResizable(true);
        // Lo inicializamos, con esto el usuario no puede interactuar con lo demás
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(stageHolder.getStage());
        // Se resetean los botones
        ButtonType btnSi = new ButtonType("Sí");
        ButtonType btnNo = new ButtonType("No");
        // Replaces the default OK and Cancel buttons, so the answer is compared against these two
        // instances.
        alert.getButtonTypes().setAll(btnSi, btnNo);
        // Se obtiene la entrada del usuario
        Optional<ButtonType> result = alert.showAndWait();
        // If the dialog is closed without a button, the result may be empty and get() throws
        // NoSuchElementException.
        if (result.get() == btnSi) {
            output = true;
        }
        return output;
    }

    /**
     * Warning variant with the larger size, 680x330, for longer messages.
     */
    @FXML
    public void displayAlertWarningConProxy(String msj) {
        // Se crea el objeto de alerta
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // Se setea el título, en este caso vacío ""
        alert.setTitle("");
        // Se le asigna la ruta y el css
        alert.getDialogPane().getStylesheets().add(getClass().getResource(styleCSSPath).toExternalForm());
        alert.getDialogPane().getStyleClass().add(alertaClase);
        alert.getDialogPane().setPrefSize(StageUtil.WIDTH_ALERT_BIG, StageUtil.HEIGHT_ALERT_BIG);
        // Se le setea el texto del Header
        alert.setHeaderText(msgUtil.getValue("MSG_ALERT_HEADER_WARNING"));
        // Texto del alert
        alert.setContentText(msj);
        // Ventana de tamaño variable
        alert.setResizable(true);
        // Lo inicializamos, con esto el usuario no puede interactuar con lo demás
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(stageHolder.getStage());
        // Se muestra la alerta y se espera a la acción del usuario
        alert.showAndWait();
    }

}
