/*
 * Drives the screen shown after signing: it lists the signed files, lets the user open them, exit,
 * sign another document, or add another signature. Data arrives through the ProcesoHolder
 * singleton, which holds the signed files, their directory and the signing process. firmarOtro and
 * pressFirmaOtro clear that state before they reopen device selection. For external systems,
 * initialize hides the view and sign-other buttons and decides from the process's signer counts
 * whether to offer another signature. firmarMas reloads the file display on the shared StageHolder
 * stage.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import uy.ub.agesic.fd.business.validation.UtilsValidation;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.utils.ShowDocumentSofis;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;

public class ConfirmacionController implements Initializable {
	
	@FXML
	private Button btnVerArchivos;
	@FXML
	private Button btnSalir;
        @FXML
        private Button btnFirmarMas;
        
	@FXML
	private ListView<SofisFile> listFilesSigned;
        
        /**
         * Supplies the localized texts used for the chooser title, its filter label and the
         * other-signer message.
         */
        MessagesUtil msgUtil = new MessagesUtil(null);
        
        private ProcesoHolder holder = ProcesoHolder.getInstance();
        
        private StageHolder stageHolder = StageHolder.getInstance();
        @FXML
        private Text textOtroFirmante;
        @FXML
        private Button btnFirmaOtro;
        
	
    @Override
	public void initialize(URL url, ResourceBundle rb) { 
		
        // The list is filled before any visibility change, so it shows on every path.
        cargarLista();
        
        // Hidden by default and shown only in the external-systems branch below.
        btnFirmarMas.setVisible(false);
        
        if (UtilsValidation.isSistemasExternos()){
            btnFirmaOtro.setVisible(false);
            btnVerArchivos.setVisible(false);
            
            // A null signer count leaves the defaults in place. With 0 the offer always appears,
            // and with 1 it never does. With more than 1 it appears while the applied count
            // differs, for example 3 signers with 1 applied.
            if(holder.getProceso().getCantidadFirmantes() != null){
                if(holder.getProceso().getCantidadFirmantes() == 0){
                    textOtroFirmante.setText(msgUtil.getValue("MGS_OTRO_FIRMANTE"));
                    btnFirmarMas.setVisible(true);
                }else if (holder.getProceso().getCantidadFirmantes() == 1){
                    
                } else if (holder.getProceso().getCantidadFirmantes() > 1){
                    if (holder.getProceso().getCatidadFirmasAplicadas() != holder.getProceso().getCantidadFirmantes()){
                        textOtroFirmante.setText(msgUtil.getValue("MGS_OTRO_FIRMANTE"));
                        btnFirmarMas.setVisible(true);
                    }
                }
            }
        }
	}
	
	@FXML
    private void verArchivos(ActionEvent event) throws IOException {
        	
        StageUtil stage = new StageUtil();
        FileChooser chooser = new FileChooser();
        
        chooser.setTitle(msgUtil.getValue("MSG_VIEW_PDF_SIGNED_TITLE"));
        
        // One filter covers both signed formats, PDF and XML, so the user can pick both kinds in a
        // single dialog.
        chooser.getExtensionFilters().addAll(
    		new FileChooser.ExtensionFilter(msgUtil.getValue("MSG_VIEW_PDF_XML_SIGNED"), "*.pdf", "*.xml"));
        
        // Se setea el directorio inicial donde se almacenan los archivos firmados
        chooser.setInitialDirectory(new File(holder.getDirectorySignedFiles()));
        
        // Returns null when the dialog is cancelled, so the loop below is guarded. Each chosen
        // file is opened in turn.
        List<File> files = chooser.showOpenMultipleDialog(stage.getStage());
        
        if (files != null) {
            for(File file : files) {      
                ShowDocumentSofis.showDocument(file.getAbsolutePath());
            }
        }
    }
	
    @FXML
    private void pressVerArchivos(KeyEvent event) throws IOException {
        if (event.getCode() == KeyCode.ENTER ) {
            verArchivos(new ActionEvent());
        }
    }
	
	@FXML
    private void salir(ActionEvent event) {
        // Platform.exit stops the JavaFX toolkit and System.exit(0) then ends the JVM, so nothing
        // after it runs.
        Platform.exit();
        System.exit(0);
    }
	
	@FXML
	private void pressSalir(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER ) {
            salir(new ActionEvent());
        }
    }
	
	@FXML
    private void firmarMas(ActionEvent event) {
        StageUtil stage = new StageUtil();
        stage.close(event);
        
        // Permite redimensionar la ventana mientras se carga el contenido
        stageHolder.setResizable(true);
        
        DisplayFilesController dispay = new DisplayFilesController();
        dispay.initialize(stageHolder.getStage());
        
        // Vuelve a bloquear el redimensionado de la ventana
        stageHolder.setResizable(false);
        
    }

	
    private void cargarLista() {
        // The list is built from the holder's signed files at the time of the call, so later
        // changes to the holder do not show until cargarLista runs again.
        ObservableList<SofisFile> elements = FXCollections.observableArrayList(holder.getSofisFilesSigned());
	
        listFilesSigned.setItems(elements);
        
        listFilesSigned.setStyle("-fx-background-color: #FFF;");
        
        listFilesSigned.setCellFactory(listView -> new ListCell<SofisFile>() {
            
        private ImageView displayImage = new ImageView();

        @Override
        public void updateItem(SofisFile sf, boolean empty) {

            // The icon is assigned before the empty check but reaches the screen only when the
            // cell has an item.
            Image image = new Image(getClass().getResourceAsStream("/images/ok.png"));

            displayImage.setImage(image);
            
            // JavaFX needs super.updateItem so the cell's item and empty state stay right.
            super.updateItem(sf, empty);
            
            // Cells are reused, so an empty cell must drop its old text and graphic or it would
            // show a stale file.
            if (empty) {       
                setText(null);
                setGraphic(null);
            } else {
                
                Label labelName = new Label(sf.getNombre());
                // The minimum width is tied to the 400 preferred width, so the label does not
                // shrink and the icons stay lined up in one column.
                labelName.setMinWidth(Region.USE_PREF_SIZE);
                labelName.setPrefWidth(400);
                
                HBox hbox = new HBox(labelName, displayImage);
                
                setGraphic(hbox);
            }            
        }
        });
    }
	

	@FXML
	private void firmarOtro(ActionEvent event) throws IOException {
		StageUtil stage = new StageUtil();
        stage.close(event);
        holder.setSofisFile(null);
        holder.setSofisFilesSigned(null);
        holder.setProceso(null);

        stage.openDialog(event, "SeleccionDispositivoFirma");
	}
	@FXML
	private void pressFirmaOtro(KeyEvent event) throws IOException {
		// Does the same as firmarOtro on Enter. With no ActionEvent to use, it closes the window
		// through the node that got the key.
		if (event.getCode() == KeyCode.ENTER ) {
                
            Node nodeClose = (Node) event.getSource();
            Stage stageToClose = (Stage) nodeClose.getScene().getWindow();
            stageToClose.close();
            holder.setSofisFile(null);
            holder.setSofisFilesSigned(null);
            holder.setProceso(null);
            
            StageUtil stage = new StageUtil();
            stage.openDialog(event, "SeleccionDispositivoFirma");
            }
        }
}
