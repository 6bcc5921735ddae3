/*
 * Backs the connection settings dialog, which edits a host, port, user, password and a consent
 * flag for sending statistics, all kept in the user preferences node "PREFERENCES". initialize
 * copies the stored values into the fields, decrypting the password, and filters what can be typed
 * in the port field. The accept handlers save the fields back through aceptar and then close the
 * window. The cancel handlers close it without writing anything, so edits made in the dialog are
 * discarded.
 */
package uy.ub.agesic.fd.controllers;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.Constantes;
import uy.ub.agesic.fd.utils.CifradoUtil;
import uy.ub.agesic.fd.utils.StageUtil;

public class ConfigurationController implements Initializable {

    private final static Logger logger = Logger.getLogger(ConfigurationController.class.getName());

    /**
     * Shared by initialize, which reads it, and aceptar, which writes it. Both use the same keys,
     * so renaming one key breaks the round trip.
     */
    private java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node("PREFERENCES");
    
    @FXML
    private TextField txfHost = new TextField();
    @FXML
    private TextField txfPort = new TextField();
    @FXML
    private TextField txfUser = new TextField();
    @FXML
    private TextField txfPass = new TextField();
    @FXML
    private CheckBox cbxAutorizoEnvioEstadisticas;     
    @FXML
    private Button btnAceptar;
    @FXML
    private Button btnCancelar;
    @FXML
    private Hyperlink hlTermsAndConds;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
            
        txfHost.setText(prefs.get("HOST", ""));
        txfPort.setText(prefs.get("PORT", ""));
        txfUser.setText(prefs.get("USER", ""));
        // The password is stored encrypted, so it must be decrypted before it is shown and
        // encrypted again in aceptar.
        txfPass.setText(CifradoUtil.descifrar(prefs.get("PASS", "")));
        
        // Solo se permiten número en el campo puerto
        txfPort.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                    String newValue) {
                // "[0-9]*" also matches the empty string, so the field can be cleared. Typing "8a"
                // after "8" puts "8" back. That setText fires the listener again, but "8" passes
                // the test, so there is no loop.
                if (!newValue.matches("[0-9]*")) {
                    txfPort.setText(oldValue);
                    
                }
            }
        });
        
        // Pressing Enter while the link has focus opens it as a click would. openLink ignores its
        // event, so a blank ActionEvent is enough.
        hlTermsAndConds.setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ENTER ) {
                openLink(new ActionEvent());
            }
        });
        
        // If the key was never saved it reads as false, so consent starts unchecked.
        if (!prefs.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false)) {
            cbxAutorizoEnvioEstadisticas.setSelected(Boolean.FALSE);
        } else {
            cbxAutorizoEnvioEstadisticas.setSelected(Boolean.TRUE);
        }
        
    }
    
    /**
     * Writes every field and the checkbox back under the keys initialize reads. It is shared by
     * the mouse and keyboard accept paths and does not close anything itself.
     */
    private void aceptar() {
        
        prefs.put("HOST", txfHost.getText());
        prefs.put("PORT", txfPort.getText());
        prefs.put("USER", txfUser.getText());
        // La contraseña se guarda cifrada; la clave está fuera de las preferencias.
        prefs.put("PASS", CifradoUtil.cifrar(txfPass.getText()));

        if (cbxAutorizoEnvioEstadisticas.isSelected()) {
            prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", Boolean.TRUE);
        } else {
            prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", Boolean.FALSE);
        }
    }
        
    @FXML
    private void accept(ActionEvent event) {
        aceptar();
        
        StageUtil stage = new StageUtil();
        stage.close(event);    
        
    }	
    
    @FXML
    private void pressAccept(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ENTER ) {
            aceptar();
            
            Node nodeClose = (Node) ke.getSource();
            Stage stage = (Stage) nodeClose.getScene().getWindow();
            stage.close();
        }
    } 
    
    @FXML
    private void cancel(ActionEvent event) {        
        
        StageUtil stage = new StageUtil();
        
        stage.close(event);
    }
    
    @FXML
    private void pressCancel(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ENTER ) {
            Node nodeClose = (Node) ke.getSource();
            Stage stage = (Stage) nodeClose.getScene().getWindow();
            stage.close();
        }
    }   
    
    @FXML
    private void openLink(ActionEvent event) {
        
        AppViewer app = new AppViewer();
        app.openBrowser(Constantes.URL_TERMINOS_Y_CONDICIONES);
    }
    
    @FXML
    private void pressCheck(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER ) {
            if (cbxAutorizoEnvioEstadisticas.isSelected()) {
                cbxAutorizoEnvioEstadisticas.setSelected(false);
            } else {
                cbxAutorizoEnvioEstadisticas.setSelected(true);
            }
        }
    }
}
