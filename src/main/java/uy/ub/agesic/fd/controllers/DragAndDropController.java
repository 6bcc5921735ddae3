/*
 * JavaFX controller for the screen where the user picks or drops PDF and XML files, sees them in a
 * table with progress, and then either places the signature by hand or signs every file with a
 * default position. Loaded files go into `documents`, which is the one list shared by the table,
 * the button state and `ProcesoHolder`. `ProcesoHolder` hands the list and the output directory to
 * the next screens. Files must first be accepted by `cargarListaDocumentos`. Only then does
 * `showFiles` rebuild the extra table columns and start one task per listed file on a fresh thread
 * pool.
 */
package uy.ub.agesic.fd.controllers;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.pdf.PDFValidadate;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.OtherUtils;
import uy.ub.agesic.fd.utils.ProgressBarTableCellCustom;
import uy.ub.agesic.fd.utils.ShowDocumentSofis;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;
import uy.ub.agesic.fd.xml.XMLValidadate;

public class DragAndDropController implements Initializable {

    @FXML
    private TableView<SofisFile> tableFiles;
    @FXML
    private Hyperlink linkCambiarDispositivo;
    @FXML
    private Button btnUbicarFirma;
    @FXML
    private Button btnBuscarArchivos;
    @FXML
    private Button btnFirmarTodo;
    @FXML
    private Label lblDragDrop;
    @FXML
    private TableColumn<SofisFile, String> tblColumnNombre;
    @FXML
    private TableColumn<SofisFile, String> tblColumnTamanio;
    @FXML
    private ImageView logoAgesic;

    AlertasUtil alerta = new AlertasUtil();
    MessagesUtil msgUtil = new MessagesUtil(null);
    /**
     * Singleton shared with the other screens; `documents` and the chosen output directory reach
     * them only through it, so it must be filled before navigating.
     */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();
    private static final Logger logger = Logger.getLogger(DragAndDropController.class.getName());

    /**
     * `dataList` wraps this list rather than copying it, so adds and removes go straight to
     * `documents` without firing the wrapper's change events; `showFiles` wraps it again and
     * resets the table items after each change.
     */
    private List<SofisFile> documents = new ArrayList<SofisFile>();
    ObservableList<SofisFile> dataList = FXCollections.observableList(documents);
    /**
     * One button column instance is reused across refreshes; `addButtonsTable` adds it and the top
     * of `showFiles` removes it again.
     */
    TableColumn buttonColumn = new TableColumn("");
    /**
     * Placeholder that builds no cells; `addButtonsTable` replaces it before `showFiles` installs
     * it on the button column.
     */
    Callback<TableColumn<SofisFile, String>, TableCell<SofisFile, String>> cellButtonAction = new Callback<TableColumn<SofisFile, String>, TableCell<SofisFile, String>>() {

        public TableCell<SofisFile, String> call(TableColumn<SofisFile, String> param) {
            return null;
        }
    };
    Callback<TableColumn<SofisFile, String>, TableCell<SofisFile, String>> cellProgressBar = new Callback<TableColumn<SofisFile, String>, TableCell<SofisFile, String>>() {
        public TableCell<SofisFile, String> call(TableColumn<SofisFile, String> param) {
            return null;
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Image imageLogo = new Image(getClass().getResourceAsStream("/images/agesic-color.png"));
        logoAgesic.setImage(imageLogo);

        Label placeHolderTable = new Label();
        placeHolderTable.setText(msgUtil.getValue("MSG_NO_FOUND_FILES"));
        placeHolderTable.setStyle("-fx-font-size: 20;");
        tableFiles.setPlaceholder(placeHolderTable);

        lblDragDrop.setMaxWidth(Double.MAX_VALUE);
        lblDragDrop.setAlignment(Pos.CENTER);

        // At start-up `documents` is empty, so both action buttons begin disabled.
        statusButtonAction();

        // On an OS reported as "MAC" the manual placement button is hidden from the start.
        if (OSValidator.getOperatingSystem().equalsIgnoreCase("MAC")) {
            btnUbicarFirma.setVisible(false);
        }

        btnBuscarArchivos.requestFocus();
    }

    @FXML
    private void cambiarDispositivo(ActionEvent event) {

        try {

            Image imageLogo = new Image(getClass().getResourceAsStream("/images/agesic-color.png"));
            logoAgesic.setImage(imageLogo);

            StageUtil stageUtil = new StageUtil();
            stageUtil.close(event);
            // Closes the current window first, then opens the "SeleccionDispositivoFirma" view;
            // any failure shows a navigation error instead.
            stageUtil.open(event, "SeleccionDispositivoFirma");

        } catch (Exception e) {
            System.out.println(e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }

    }

    /**
     * Buscar archivos PDF y XML
     */
    @FXML
    private void buscarArchivos(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(msgUtil.getValue("MSG_SELECTED_DOCUMENTS_PDF_XML"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(msgUtil.getValue("MSG_SELECTED_DOCUMENTS_PDF_XML"), "*.pdf", "*.xml"));
        StageUtil stage = new StageUtil();
        // A cancelled dialog returns null, which `cargarListaDocumentos` reports as false, so the
        // table is left untouched.
        if (cargarListaDocumentos(chooser.showOpenMultipleDialog(stage.getStage()))) {
            showFiles();
        }
    }

    /**
     * Buscar archivos presionando enter
     *
     * @param event
     */
    @FXML
    private void pressFindFile(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // `buscarArchivos` ignores its event, so a fresh `ActionEvent` is enough for the Enter
            // key path.
            buscarArchivos(new ActionEvent());
        }
    }

    /**
     * Para ubicar la firma.
     *
     * @param event
     */
    @FXML
    private void ubicacionFirma(ActionEvent event) {
        try {

            // The list must be in the holder before this window closes, because
            // `DisplayFilesController` reads it from there.
            holder.setSofisFile(documents);
            StageUtil stage = new StageUtil();
            stage.close(event);
            // The shared stage is made resizable only while `DisplayFilesController` initializes,
            // and set back to false afterwards.
            stageHolder.setResizable(true);
            DisplayFilesController dispay = new DisplayFilesController();
            dispay.initialize(stageHolder.getStage());
            stageHolder.setResizable(false);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "start ubicacionFirma()::: ", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    @FXML
    private void pressUbicacionFirma(KeyEvent event) {

        try {
            if (event.getCode() == KeyCode.ENTER) {
                holder.setSofisFile(documents);
                // The keyboard variant closes the window found through the event source instead of
                // going through `StageUtil`.
                Node nodeClose = (Node) event.getSource();
                final Stage stage = (Stage) nodeClose.getScene().getWindow();
                stage.close();
                stageHolder.setResizable(true);
                DisplayFilesController dispay = new DisplayFilesController();
                dispay.initialize(stageHolder.getStage());
                stageHolder.setResizable(false);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "start ubicacionFirma()::: ", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    /**
     * Para firmar todo
     *
     * @param event
     * @throws IOException
     */
    @FXML
    private void pressFirmarTodo(KeyEvent event) throws IOException {
        if (event.getCode() == KeyCode.ENTER) {
            firmarTodo(new ActionEvent());
        }
    }

    /**
     * Para firmar todo
     *
     * @param event
     * @throws IOException
     */
    @FXML
    private void firmarTodo(ActionEvent event) throws IOException {

        StageUtil stage = new StageUtil();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(msgUtil.getValue("MSG_SELECTED_DIRECTORY"));
        // A cancelled dialog returns null and leaves any directory chosen in an earlier run in the
        // holder. The blank check below therefore fails only when no directory was ever set. The
        // path is stored with a trailing separator.
        File selectedDirectory = directoryChooser.showDialog(stage.getStage());
        if (selectedDirectory != null) {
            holder.setDirectorySignedFiles(selectedDirectory.getAbsolutePath() + File.separator);
        }
        if (StringUtils.isBlank(holder.getDirectorySignedFiles())) {
            alerta.displayAlertError(msgUtil.getValue("MSG_VALIDATION"), msgUtil.getValue("MSG_NO_SELECTED_DIRECTORY"));
            return;
        }

        // Each PDF gets its one default location, replacing those of an earlier attempt. XML files
        // get no location.
        asignarUbicacionesFirma();

        // Handed over after the locations are assigned, so the "Firmar" view sees the updated
        // entries.
        holder.setSofisFile(documents);
        stage.openShowAndWait(event, "Firmar");
    }

    /**
     * Comienza el manejo del Drag And Drop
     *
     * @param event
     */
    @FXML
    void handleFileOverEvent(DragEvent event) {
        final Dragboard db = event.getDragboard();
        // Copy is offered only when the drag carries files; other drags are consumed without an
        // accepted transfer mode, so they cannot be dropped here.
        if (db.hasFiles()) {
            event.acceptTransferModes(TransferMode.COPY);
        } else {
            event.consume();
        }
    }

    /**
     * Carga los archivos soltados en la tabla
     *
     * @param event
     */
    @FXML
    void handleFileDroppedEvent(DragEvent event) {
        final Dragboard db = event.getDragboard();
        if (cargarListaDocumentos(db.getFiles())) {
            showFiles();
        }
    }

    /**
     * Cargar lista de documentos xml y pdf.
     *
     * @param files
     * @return
     */
    private boolean cargarListaDocumentos(List<File> files) {
        try {

            // A null list, which a cancelled chooser returns, adds nothing and is not a success,
            // so the table is left as it is.
            if (files != null)
                for (File file : files) {
                    // The method stops at the first file that is neither PDF nor XML. Files
                    // accepted before it stay in documents and are listed by the caller.
                    String tipo = null;

                    // PDF is tested first, so a file that would pass both checks is typed "pdf".
                    if (PDFValidadate.isPDF(file)) {
                        tipo = "pdf";
                    } else if (XMLValidadate.isXML(file)) {
                        tipo = "xml";
                        // One XML file hides the placement button, and nothing in this controller
                        // shows it again, even after that file is deleted.
                        btnUbicarFirma.setVisible(false);
                    }

                    if (tipo == null) {
                        alerta.displayAlertError(msgUtil.getValue("ERROR_FILE_FAIL"), msgUtil.getValue("ERROR_FILE_FAIL_DESC") + ": " + file.getName());
                        break;
                    }

                    OtherUtils util = new OtherUtils();
                    // The whole file is read into memory. The size is whole kilobytes by integer
                    // division, for example 1500 bytes gives "1 kb" and 800 bytes gives "0 kb".
                    // Each entry gets a new random UUID, so adding the same file twice yields two
                    // separate rows.
                    documents.add(new SofisFile(file.getName(), UUID.randomUUID().toString(), FileUtils.readFileToByteArray(file)
                            , file.length() / 1024 + " kb", OtherUtils.randomNumber(), util.waitTime(), util.pauseTime(), tipo, file.getAbsolutePath()));
                }
            // True for any non-null list, even an empty one or one cut short by an invalid file,
            // so the caller still refreshes the table.
            return files != null;
        } catch (IOException ex) {
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_GENERAL"), msgUtil.getValue("ERROR_FILE_FAIL"));
            logger.log(Level.SEVERE, DragAndDropController.class.getName(), ex);
        }
        return false;
    }

    /**
     * Show files with properties, bind threads
     */
    private void showFiles() {
        try {

            //initialize again
            if (tableFiles.getColumns().size() > 2) {
                // Index 3 is removed before index 2 so the second index still points at the button
                // column. This keeps only the columns that precede the button and progress columns
                // added below.
                tableFiles.getColumns().remove(3);
                tableFiles.getColumns().remove(2);
            }

            // A new wrapper makes `setItems` receive a different list instance, so the table shows
            // the current contents of `documents`.
            dataList = FXCollections.observableList(documents);
            tblColumnNombre.setCellValueFactory(new PropertyValueFactory<SofisFile, String>("nombre"));
            tblColumnNombre.setStyle("-fx-alignment: BASELINE_LEFT; -fx-padding: 0 15 0 15;");
            tblColumnTamanio.setCellValueFactory(new PropertyValueFactory<SofisFile, String>("tamanio"));
            tblColumnTamanio.setStyle("-fx-alignment: BASELINE_CENTER; -fx-padding: 1 15 0 15;");

            //Estado
            TableColumn< SofisFile, String> statusCol = new TableColumn<>("ESTADO");
            statusCol.setCellValueFactory(new PropertyValueFactory<SofisFile, String>("message"));
            statusCol.setPrefWidth(135);
            statusCol.setStyle("-fx-alignment: BASELINE_CENTER;");

            //Progreso
            TableColumn< SofisFile, Double> progressCol = new TableColumn<>("PROGRESO");
            progressCol.setCellValueFactory(new PropertyValueFactory<>("progress"));
            // The progress column reads each file's "progress" property and draws it with the
            // custom progress bar cell.
            progressCol.setCellFactory(ProgressBarTableCellCustom.forTableColumn());

            tableFiles.setItems(dataList);
            addButtonsTable();
            // The raw cast is needed because `buttonColumn` is declared without type parameters.
            buttonColumn.setCellFactory((Callback) cellButtonAction);
            buttonColumn.setPrefWidth(115);
            tableFiles.getColumns().addAll(progressCol);
            // Every refresh, including one after a delete, submits every listed file to a new
            // pool.
            startProcess();

        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, "StartProcess task ", ex);
        }

    }

    //***************REGION TABLEFILES*********************
    private void deleteItem(SofisFile sofisFile) {

        AlertasUtil alerta = new AlertasUtil();
        boolean delete = alerta.displayAlertYesNo(msgUtil.getValue("MSG_DELETE_FILE"), msgUtil.getValue("MSG_DELETE_FILE_CONFIRM"));
        if (delete) {
            // Removal goes by the list's equality check, and the table is then rebuilt through
            // `showFiles`.
            documents.remove(sofisFile);
            showFiles();
        }
    }

    /**
     * @param sofisFile
     */
    private void viewItem(SofisFile sofisFile) {
        try {
            // Opens the file from its path on disk, not from the bytes held in memory; failures
            // are only logged.
            ShowDocumentSofis.showDocument(sofisFile.getPath());
        } catch (IOException ex) {
            logger.log(Level.SEVERE, DragAndDropController.class.getName(), ex);
        }

    }

    /**
     * Add button "delete" and "view" in file table
     */
    private void addButtonsTable() {

        // Builds a new cell factory on each refresh. Each cell owns one view and one delete
        // button.
        cellButtonAction = new Callback<TableColumn<SofisFile, String>, TableCell<SofisFile, String>>() {
            @Override
            public TableCell call(final TableColumn<SofisFile, String> param) {

                final TableCell<SofisFile, String> cell = new TableCell<SofisFile, String>() {

                    private final Button viewButton = new Button("");
                    private final Button deleteButton = new Button("");

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty rows must clear their graphic, or a reused cell would keep showing
                        // buttons for a row that no longer exists.
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            viewButton.setFocusTraversable(false);
                            deleteButton.setFocusTraversable(false);
                            deleteButton.setOnAction(event -> {
                                // The row is looked up by index when the button is clicked, so
                                // after a refresh the button acts on whatever file that row now
                                // holds.
                                SofisFile sofisFile = getTableView().getItems().get(getIndex());
                                deleteItem(sofisFile);
                            });

                            viewButton.setOnAction(event -> {
                                SofisFile sofisFile = getTableView().getItems().get(getIndex());
                                viewItem(sofisFile);
                            });

                            //Take Image view designing
                            Image imageView = new Image(getClass().getResourceAsStream("/images/view.png"));
                            Image imageDelete = new Image(getClass().getResourceAsStream("/images/delete.png"));
                            deleteButton.setGraphic(new ImageView(imageDelete));
                            viewButton.setGraphic(new ImageView(imageView));

                            HBox hBoxContendButton = new HBox(viewButton, deleteButton);
                            hBoxContendButton.setSpacing(5);
                            setGraphic(hBoxContendButton);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        tableFiles.getColumns().addAll(buttonColumn);
    }

    /**
     * start Threads
     *
     * @throws InterruptedException
     */
    private void startProcess() throws InterruptedException {

        // a pool needs at least one thread, even when the table is empty
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, tableFiles.getItems().size()), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });

        for (SofisFile task : tableFiles.getItems()) {
            // Each `SofisFile` is itself the task run on the pool.
            executor.execute(task);
        }
        // The pool runs the queued tasks and then lets its threads end.
        executor.shutdown();

        // Runs right after submission, not when the tasks finish, so button state reflects only
        // whether files are listed.
        statusButtonAction();
    }

    /**
     * Asignar Ubicacion de firma para la Opcion firmar todo
     *
     * @throws IOException
     */
    private void asignarUbicacionesFirma() throws IOException {
        // XML entries are skipped and keep whatever locations they had.
        for (SofisFile doc : documents) {
            if (doc.getTipo().equalsIgnoreCase("pdf")) {
                doc.getUbicacionesFirma().clear();
                // Parsing each PDF here can throw `IOException`, which propagates out of
                // `firmarTodo` before the "Firmar" view opens.
                doc.getUbicacionesFirma().add(asignarUbicacionFirma(doc.getBytes()));
            }
        }
    }

    /**
     * Asignar ubicación de firma
     *
     * @param bt
     * @return
     * @throws IOException
     */
    private UbicacionFirma asignarUbicacionFirma(byte[] bt) throws IOException {
        // The page value is one less than the page count, for example 4 for a five-page PDF. The
        // rectangle corners (lower-left x/y, upper-right x/y) come as integers from the message
        // configuration, so every PDF gets the same box.
        return new UbicacionFirma(
                new PdfReader(bt).getNumberOfPages() - 1,
                msgUtil.getIntValue("PDFSIGNATURE_APPEARANCE_POS_llx"),
                msgUtil.getIntValue("PDFSIGNATURE_APPEARANCE_POS_lly"),
                msgUtil.getIntValue("PDFSIGNATURE_APPEARANCE_POS_urx"),
                msgUtil.getIntValue("PDFSIGNATURE_APPEARANCE_POS_ury")
        );
    }

    /**
     * (enable/disable) the button
     */
    private void statusButtonAction() {

        // Both actions need at least one file in `documents` and in the table items. The table
        // items stay empty until the first `showFiles`.
        if (!documents.isEmpty() && !tableFiles.getItems().isEmpty()) {
            btnFirmarTodo.setDisable(false);
            btnUbicarFirma.setDisable(false);
        } else {
            btnFirmarTodo.setDisable(true);
            btnUbicarFirma.setDisable(true);
        }
    }

    /**
     * Para cancelar
     *
     * @param event
     */
    @FXML
    private void cancelar(ActionEvent event) {
        StageUtil stage = new StageUtil();
        stage.close(event);
        Platform.exit();
        // Ends the JVM with status 0 after the JavaFX shutdown request, which also stops any
        // running file tasks.
        System.exit(0);
    }

    @FXML
    private Button btnCancelar;

    /**
     * Para cancelar con la tecla enter
     *
     * @param ke
     */
    @FXML
    private void pressCancel(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ENTER) {
            // The keyboard variant closes the window found through the event source before exiting
            // the same way as `cancelar`.
            Node nodeClose = (Node) ke.getSource();
            final Stage stage = (Stage) nodeClose.getScene().getWindow();
            stage.close();
            Platform.exit();
            System.exit(0);
        }
    }

    @FXML
    private void cambiarDispositivoPress(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // Same navigation as `cambiarDispositivo`, but only `IOException` is caught here, so
            // other failures are not turned into an alert.
            try {
                Image imageLogo = new Image(getClass().getResourceAsStream("/images/agesic-color.png"));
                logoAgesic.setImage(imageLogo);
                StageUtil stageUtil = new StageUtil();
                Node nodeClose = (Node) event.getSource();
                final Stage stage = (Stage) nodeClose.getScene().getWindow();
                stage.close();
                stageUtil.open(event, "SeleccionDispositivoFirma");
            } catch (IOException e) {
                System.out.println(e);
                alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
            }
        }
    }
}
