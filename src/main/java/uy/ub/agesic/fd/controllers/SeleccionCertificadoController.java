/*
 * Backs a certificate selection window: Next closes it and opens the "Confirmacion" view titled
 * "Ingreso de credenciales", and Cancel closes it through StageUtil.
 */
package uy.ub.agesic.fd.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

public class SeleccionCertificadoController implements Initializable {

    @FXML
    private Button btnNext;
    
    @FXML
    private Button btnCancelar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void handleBtnNext(ActionEvent event) throws IOException {

        try{
            // Closing comes before opening. An exception from either step is caught and shown as
            // an error alert with empty header and text, so this handler does not throw despite
            // its declaration.
            StageUtil stage = new StageUtil();
            stage.close(event);        
            stage.open("Confirmacion","Ingreso de credenciales");
        } catch (Exception e){
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError("","");
        }

    }

    @FXML
    private void cancelar(ActionEvent event) throws IOException {
        StageUtil stage = new StageUtil();
        stage.close(event);
    }

}
