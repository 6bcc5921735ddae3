/*
 * Backs a credentials window whose cancel handler dismisses the window through StageUtil;
 * initialize sets nothing up, and the Next handler takes no action.
 */
package uy.ub.agesic.fd.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.StageUtil;

public class IngresoCredecialesController implements Initializable {
    
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    MessagesUtil msgUtil = new MessagesUtil(null);    
    
    @FXML
    private Button btnCancelar;
    
    @FXML
    private Button btnNext;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    @FXML 
    private void handleBtnNext(ActionEvent event){
        
    }
    
    /**
     * Passes the ActionEvent to StageUtil.close, the same call the other controllers use to
     * dismiss their windows; an IOException propagates to the caller.
     */
    @FXML
    private void cancelar(ActionEvent event) throws IOException{
        StageUtil stage = new StageUtil();
        stage.close(event);
    }
    
}
