/*
 * Shows the consent text for collecting usage statistics with the accept checkbox preselected, and
 * keeps the checkbox state in a field. On close it stores that choice, plus a flag that an answer
 * was given, in the user's Java Preferences, then closes the window.
 */
package uy.ub.agesic.fd.controllers;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.utils.StageUtil;

public class TermsAndConditionsController implements Initializable {

    private static final Logger logger = Logger.getLogger(TermsAndConditionsController.class.getName());
    @FXML
    private TextArea taClausula;
    @FXML
    private CheckBox cbAceptoClausula;
    /**
     * Mirrors the checkbox; it starts true and is what cerrar persists.
     */
    private boolean selected;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        String clausula = "Mediante el siguiente consentimiento autorizo a AGESIC para la recopilación \n"
                + "de datos estadísticos del uso de la aplicación Firma.gub.uy. El cual \n"
                + "recogerá información del dispositivo, acciones realizadas y datos de tipo \n"
                + "de método usado para firmar. \n\n"
                + "Estos datos se utilizan internamente para mejorar la aplicación y ofrecer \n"
                + "una mejor experiencia. AGESIC garantiza la confidencialidad y el anonimato \n"
                + "de los datos recopilados, y no se recopilará información personal \n"
                + "identificable. Los usuarios tienen el derecho de retirar su consentimiento \n"
                + "en cualquier momento.";
        taClausula.setText(clausula);
        // Because the box starts checked, closing without touching it stores consent as true.
        cbAceptoClausula.setSelected(Boolean.TRUE);
        selected = cbAceptoClausula.isSelected();
    }

    @FXML
    private void cerrar(ActionEvent event) {
        // Both values go under the user root node "PREFERENCES"; the consent is stored as a
        // boolean and the answered flag as the string "true".
        Preferences prefs = Preferences.userRoot().node("PREFERENCES");
        prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", selected);
        prefs.put("YA_INGRESO_RESPUESTA_ESTADISTICAS", "true");
        StageUtil stage = new StageUtil();
        stage.close(event);
    }

    @FXML
    private void openLink(ActionEvent event) {
        // Opens the published terms-of-use page in the system browser through AppViewer.
        AppViewer app = new AppViewer();
        app.openBrowser("https://www.gub.uy/agencia-gobierno-electronico-sociedad-informacion-conocimiento/comunicacion/publicaciones/condiciones-uso-firmagubuy");
    }

    @FXML
    private void cbAceptoClausula(ActionEvent event) {
        // Read from the event source on each click, so selected always matches the box's last
        // state.
        selected = ((CheckBox) event.getSource()).isSelected();
    }

}
