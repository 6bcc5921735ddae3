/*
 * Shows the PDFs held by the process holder in an embedded Swing PDF viewer inside a JavaFX
 * window, and lets the user draw rectangles that mark where each file will be signed. initialize
 * loads the file list, builds the layout around the viewer, and opens the first file. Each time a
 * file is opened, annotations from other sources are locked and that file's stored locations are
 * redrawn. Drawn rectangles are read back into the current file's locations by
 * actualizarUbicacionesFirma, which runs before switching files, before copying locations to the
 * other files, and before moving on to the signing screen. The currentFile field and the holder's
 * file list are the shared state that ties these steps together.
 */
package uy.ub.agesic.fd.controllers;

import com.itextpdf.text.pdf.PdfReader;

import eu.bitwalker.useragentutils.UserAgent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.PageTree;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.AnnotationFactory;
import org.icepdf.core.pobjects.annotations.BorderStyle;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.icepdf.core.util.Library;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.AbstractPageViewComponent;
import org.icepdf.ri.common.views.DocumentViewModel;
import org.icepdf.ri.common.views.PageViewComponent;
import org.icepdf.ri.common.views.annotations.AbstractAnnotationComponent;
import org.icepdf.ri.common.views.annotations.AnnotationComponentFactory;
import org.icepdf.ri.util.PropertiesManager;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.business.validation.UtilsValidation;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.icepdf.SofisAnnotationCallback;
import uy.ub.agesic.fd.icepdf.SofisSwingViewBuilder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.SofisFile;
import uy.ub.agesic.fd.utils.StageUtil;

public class DisplayFilesController {

    /**
     * Shared by every instance of this controller; volver and copiarUbicaciones log through it.
     */
    private final static Logger logger = Logger.getLogger(AppViewer.class.getName());


    /**
     * Built by initOpciones: configuration keys and message keys that have an override in params,
     * in one map that is later given to the holder.
     */
    private HashMap<String, String> opciones = null;

    /**
     * Static lookup table read by getParams; a key that is absent returns null and is then skipped
     * by initOpciones.
     */
    private final static HashMap<String, String> params = new HashMap<String, String>();


    /**
     * The working list of files; inicializarAplicativo points it at the holder's list, so edits to
     * a file's locations made through either reference reach the same objects.
     */
    private List<SofisFile> documents = new ArrayList<SofisFile>();
    /**
     * Set by inicializarAplicativo before createViewer runs; createViewer unboxes it to decide
     * whether the copy button is shown.
     */
    private Integer qtyDocument;
    /**
     * File now in the viewer; actualizarUbicacionesFirma writes harvested rectangles into this
     * object, so it must still point at the outgoing file until harvesting is done.
     */
    private SofisFile currentFile;
    private String leyenda;
    /**
     * True when the holder has no signed files yet; decides both how inicializarAplicativo loads
     * the files and whether initialize loads locale and options.
     */
    private Boolean isStart;
    private Stage primaryStage;
    /**
     * Tag that marks annotations owned by this session: those whose PFEA entry equals it are
     * treated as signature locations, and the rest are locked.
     */
    private String uuid;

    /**
     * Message lookups for the button labels below run when the instance is constructed, before
     * initialize or initOpciones can replace this object.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);
    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);


    private SwingController swingController;
    private JComponent viewerPanel;


    Button btnCopiarUbicaciones = new Button();

    Button btnCancelar = new Button(msgUtil.getValue("MSG_BTN_CANCEL"));
    Button btnVolver = new Button(msgUtil.getValue("MSG_BTN_BACK"));

    HBox hBox = new HBox();

    /**
     * Replaced by cargarLista during createViewer, and that new instance is the one placed in the
     * layout.
     */
    private ListView<SofisFile> listViewFiles = new ListView();

    Label lbNameCurrentFile = new Label();

    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private StageHolder stageHolder = StageHolder.getInstance();

    public final static String CSS_BTN_SECUNDARY
            = "    -fx-text-fill: #002e7c; " +
            " -fx-font-size: 14; " +
            "-fx-background-color: #f4f4f4; " +
            "-fx-border-color: #002e7c; " +
            " -fx-border-width: 2px; " +
            "-fx-padding: 9 20 10 20; " +
            " -fx-background-radius: 6px; " +
            " -fx-border-radius: 6px; " +
            " -fx-cursor: hand; " +
            " -fx-font-weight: bold;";


    /**
     * Runs in this order: load the files, build the scene and viewer, wire the resize and close
     * handlers, show the stage, then open the first file asynchronously on the Swing thread. If no
     * file could be loaded, only an error alert is shown and no window is built.
     */
    public void initialize(Stage stage) {

        primaryStage = stage;

        isStart = holder.getSofisFilesSigned() == null;

        // A non-blank parameter identifier takes precedence over the holder's own uuid as the
        // annotation tag.
        uuid = StringUtils.isBlank(holder.getParemeterIdentifier()) ? holder.getUuid() : holder.getParemeterIdentifier();

        if (inicializarAplicativo()) {
            try {

                //init
                lbNameCurrentFile.setStyle("-fx-font-size: 17; -fx-background-color: #003da5; -fx-text-fill: white;");
                lbNameCurrentFile.setMaxWidth(Double.MAX_VALUE);
                // Safe only because inicializarAplicativo returned true, which means the list has
                // at least one element.
                lbNameCurrentFile.setText(documents.get(0).getNombre());
                BorderPane borderPane = new BorderPane();
                Scene scene = new Scene(borderPane);
                scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());

                scene.setFill(Color.TRANSPARENT);

                this.createViewer(borderPane);
                //set dimensions
                borderPane.setPrefSize(StageUtil.WIDTH_VISOR_PDF.intValue(), StageUtil.HEIGHT_VISOR_PDF.intValue());

                //resize
                this.createResizeListeners(scene, viewerPanel);

                // liberar el visor al cerrar la ventana
                stage.setOnCloseRequest(event -> SwingUtilities.invokeLater(() -> swingController.dispose()));

                //icono
                Image icono = new Image(getClass().getResourceAsStream("/images/favicon.png"));
                stage.getIcons().add(icono);

                //show
                stage.setScene(scene);
                stage.sizeToScene();
                stage.centerOnScreen();
                stage.setResizable(stageHolder.isResizable());

                stage.show();
                // Runs after show so that the viewer panel already sits inside a displayed
                // SwingNode when the document is loaded.
                openDocument();

                // Locale, options, user agent and the stage are stored in the holder only on the
                // first pass, not when this screen is reopened with already signed files.
                if (isStart) {
                    //obtengo el archivo de configuracion para el idioma
                    String locale = cfgUtil.getValue("LOCALE");
                    msgUtil.setLocale(locale);

                    //cargar options
                    this.initOpciones();

                    initUserAgent();

                    stageHolder.setStage(stage);

                }


            } catch (InvocationTargetException ex) {
                Logger.getLogger(DisplayFilesController.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError(msgUtil.getValue("ERROR_INICIO"), msgUtil.getValue("ERROR_FILE_FAIL"));
        }
    }

    /**
     * Runs in two passes, each of which rebuilds its helper from the overrides: first
     * configuration keys are looked up in params and cfgUtil is rebuilt with them, so LOCALE can
     * come from an override. The locale is then applied to msgUtil before its keys are scanned and
     * msgUtil is rebuilt. Both helpers receive the same opciones map, which holds configuration
     * and message overrides alike.
     */
    private void initOpciones() {
        opciones = new HashMap<String, String>();
        if (cfgUtil == null) {
            cfgUtil = new ConfigurationUtil(null);
        }

        for (String key : cfgUtil.keySet()) {
            try {
                String keyValue = this.getParams(key);
                if (keyValue != null) {
                    opciones.put(key, keyValue);
                }
            } catch (Exception w) {
                Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, key, w);
            }
        }

        cfgUtil = new ConfigurationUtil(opciones);

        if (msgUtil == null) {
            msgUtil = new MessagesUtil(null);
        }
        String locale = cfgUtil.getValue("LOCALE");

        msgUtil.setLocale(locale);

        for (String key : msgUtil.keySet()) {
            try {
                String keyValue = this.getParams(key);
                if (keyValue != null) {
                    opciones.put(key, keyValue);
                }
            } catch (Exception w) {
                Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, key, w);
            }
        }

        msgUtil = new MessagesUtil(opciones);

        // Publishes the rebuilt helpers and overrides through the process holder.
        holder.setCfgUtil(cfgUtil);
        holder.setOpciones(opciones);
        holder.setMsgUtil(msgUtil);


    }

    public String getParams(String key) {
        return params.get(key);
    }

    /**
     * JavaFX fires these listeners on its own thread, while the Swing panel has to be resized on
     * the event dispatch thread, hence invokeLater. Each listener pairs the new value with the
     * scene's current other dimension; for example, a width change to 1200 while the height is 800
     * sizes the panel to 1200x800.
     */
    private void createResizeListeners(Scene scene, JComponent viewerPanel) {
        scene.widthProperty().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
            viewerPanel.setSize(new java.awt.Dimension(newValue.intValue(), (int) scene.getHeight()));
            viewerPanel.setPreferredSize(new java.awt.Dimension(newValue.intValue(), (int) scene.getHeight()));
            viewerPanel.repaint();
        }));

        scene.heightProperty().addListener((observable, oldValue, newValue) -> SwingUtilities.invokeLater(() -> {
            viewerPanel.setSize(new java.awt.Dimension((int) scene.getWidth(), newValue.intValue()));
            viewerPanel.setPreferredSize(new java.awt.Dimension((int) scene.getWidth(), newValue.intValue()));
            viewerPanel.repaint();
        }));
    }

    private void initUserAgent() {

        holder.setUserAgent(this.getBrowserIfo());
        holder.setUserHomePath(System.getProperty("user.home"));

    }

    /**
     * Builds a browser-style header from the local OS name and version and parses it with the
     * user-agent library, so the holder can describe this desktop client like a browser. Returns
     * null if anything throws.
     */
    public UserAgent getBrowserIfo() {
        try {


            UserAgent uAgent = new UserAgent("User-agent header sent: " + new StringBuilder().append("Mozilla/5.0 (").append(OSValidator.getOSName()).append(
                    " ").append(OSValidator.getOSVersion()).append(
                    "; WOW64; rv:42.0) Gecko/20100101 Firefox/42.0").toString());
            return uAgent;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * All viewer work runs on the Swing thread. The order matters: other annotations are locked
     * first, then saved locations are drawn, then pasarAModoAnotaciones may clear the saved list,
     * since those rectangles now sit in the viewer. A failure at any step is logged and the
     * remaining steps are skipped.
     */
    private void openDocument() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                try {
                    swingController.openDocument(currentFile.getBytes(), 0, currentFile.getBytes().length, currentFile.getNombre(), null);
                    viewerPanel.revalidate();
                    bloquearAnotacionesExistentes();
                    reaplicarAnotacionesFirma();
                    pasarAModoAnotaciones();
                } catch (Exception ex) {
                    Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

    }

    /**
     * Rejects a location equal to one already stored, so harvesting the same annotations more than
     * once adds no duplicates.
     */
    private boolean validarAgregarUbicacion(UbicacionFirma ubNueva) {
        for (UbicacionFirma uf : currentFile.getUbicacionesFirma()) {
            if (uf.equals(ubNueva)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks every page (0-based index) and takes each annotation whose PFEA entry equals uuid. Its
     * rectangle is mapped through the page rotation and its coordinates are cut to ints, then it
     * is appended to the current file's locations unless an equal entry already exists. Existing
     * entries are kept, so locations are only added here.
     */
    private void actualizarUbicacionesFirma() {
        PageTree pageTree = swingController.getDocument().getPageTree();

        for (int pageNum = 0; pageNum < pageTree.getNumberOfPages(); pageNum++) {
            Page page = pageTree.getPage(pageNum);

            if (page.getAnnotations() != null) {
                for (int annotNum = 0; annotNum < page.getAnnotations().size(); annotNum++) {
                    Annotation annot = page.getAnnotations().get(annotNum);

                    if (uuid.equals(annot.getEntries().get("PFEA"))) {
                        Rectangle2D.Float annotPos = annot.getUserSpaceRectangle();

                        if (annotPos != null) {

                            // Converts the user-space rectangle according to the page's Rotate
                            // value before it is stored; see changeForRotation.
                            annotPos = changeForRotation((int) page.getFloat(Page.ROTATE_KEY), annotPos, page);


                            UbicacionFirma ufNueva = new UbicacionFirma(pageNum, (int) annotPos.getX(), (int) annotPos.getY(),
                                    (int) annotPos.getWidth(), (int) annotPos.getHeight());

                            if (this.validarAgregarUbicacion(ufNueva)) {
                                currentFile.getUbicacionesFirma().add(ufNueva);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the locked flag on every annotation whose "PFEA" entry is not this uuid. Annotations
     * carrying the uuid are left as they are.
     */
    private void bloquearAnotacionesExistentes() {
        BorderStyle borderStyle = new BorderStyle();
        borderStyle.setStrokeWidth(3f);
        borderStyle.setBorderStyle(BorderStyle.BORDER_STYLE_SOLID);

        PageTree pageTree = swingController.getDocument().getPageTree();

        for (int pageNum = 0; pageNum < pageTree.getNumberOfPages(); pageNum++) {
            Page page = pageTree.getPage(pageNum);

            if (page.getAnnotations() != null) {
                for (int annotNum = 0; annotNum < page.getAnnotations().size(); annotNum++) {
                    Annotation annot = page.getAnnotations().get(annotNum);

                    // get returns null for an annotation without the entry, and equals(null) is
                    // false, so such annotations are locked too.
                    if (!uuid.equals(annot.getEntries().get("PFEA"))) {
                        annot.setFlag(Annotation.FLAG_LOCKED, true);
                    }
                }
            }
        }
    }

    /**
     * Redraws each stored location of the current file as a blue square annotation with a solid
     * 3-point border. Locations whose page index is not below the number of page components are
     * skipped, such as a location copied from a longer file. Each annotation is given to the
     * annotation callback registered in createViewer, which attaches it to the page view.
     */
    private void reaplicarAnotacionesFirma() {
        List<UbicacionFirma> ubicsFirmaDoc = currentFile.getUbicacionesFirma();

        if ((ubicsFirmaDoc != null) && (!ubicsFirmaDoc.isEmpty())) {
            BorderStyle borderStyle = new BorderStyle();
            borderStyle.setStrokeWidth(3f);
            borderStyle.setBorderStyle(BorderStyle.BORDER_STYLE_SOLID);

            Library library = swingController.getDocument().getPageTree().getLibrary();
            DocumentViewModel docViewModel = swingController.getDocumentViewController().getDocumentViewModel();

            List<AbstractPageViewComponent> pageComponents = docViewModel.getPageComponents();

            for (UbicacionFirma ubicFirmaDoc : ubicsFirmaDoc) {
                if (ubicFirmaDoc.getPagina() >= pageComponents.size()) {
                    continue;
                }
                Rectangle tBbox = new Rectangle(ubicFirmaDoc.getPosX(), ubicFirmaDoc.getPosY(), ubicFirmaDoc.getWidth(), ubicFirmaDoc
                        .getHeight());

                SquareAnnotation sqAnnot = (SquareAnnotation) AnnotationFactory.buildAnnotation(library, Annotation.SUBTYPE_SQUARE, tBbox);

                sqAnnot.setColor(java.awt.Color.BLUE);

                sqAnnot.setBorderStyle(borderStyle);

                // The annotation's own box is set relative to its origin, width by height, and the
                // appearance stream is regenerated from it, while tBbox stays the position on the
                // page.
                sqAnnot.setBBox(new Rectangle(0, 0, tBbox.width, tBbox.height));
                sqAnnot.resetAppearanceStream(0.0D, 0.0D, null);

                AbstractAnnotationComponent annotComp = AnnotationComponentFactory.buildAnnotationComponent(sqAnnot,
                        swingController.getDocumentViewController(), pageComponents.get(ubicFirmaDoc
                                .getPagina()), docViewModel);

                swingController.getDocumentViewController().getAnnotationCallback()
                        .newAnnotation((PageViewComponent) pageComponents.get(ubicFirmaDoc.getPagina()), annotComp);
            }
        }
    }

    /**
     * Switches the viewer to selection mode. If the file had saved locations, they have just been
     * drawn, so the list is emptied and rebuilt later from the annotations. If not, the square
     * drawing tool is clicked so the user can start marking right away.
     */
    private void pasarAModoAnotaciones() {
        swingController.getDocumentViewController().getParentController()
                .setDocumentToolMode(DocumentViewModel.DISPLAY_TOOL_SELECTION);

        List<UbicacionFirma> ubicsFirmaDoc = currentFile.getUbicacionesFirma();
        if ((ubicsFirmaDoc != null) && (!ubicsFirmaDoc.isEmpty())) {
            currentFile.getUbicacionesFirma().clear();
        } else {

            // Searches child index 1 of the viewer panel for the component named
            // btnSquareAnnotationTool; nothing is clicked if it is not found.
            JToggleButton squareToolButton = (JToggleButton) buscarComponente((Container) viewerPanel.getComponent(1), "btnSquareAnnotationTool");

            if (squareToolButton != null) {
                squareToolButton.doClick();
            }
        }
    }

    /**
     * Depth-first search by Component name: returns the first match in pre-order, checking the
     * container itself before its children, or null when c is null or no component matches.
     */
    private Component buscarComponente(Container c, String nombre) {
        if (c == null) {
            return null;
        }
        if (nombre.equals(c.getName())) {
            return c;
        }
        if (c.getComponentCount() > 0) {
            for (Component c1 : c.getComponents()) {
                if ((c1 instanceof Container)) {
                    Component c2 = buscarComponente((Container) c1, nombre);
                    if (c2 != null) {
                        return c2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * On a later pass (isStart false), the signed files become the working set. On the first pass,
     * a non-blank parameter identifier triggers a process lookup with identifier and password, and
     * the applied signature count is reset to 0; the holder's files are used if there are any.
     * Returns true, with currentFile set to the first file, only when the list is non-empty. Any
     * exception is logged and gives false.
     */
    private boolean inicializarAplicativo() {
        try {

            if (!isStart) {
                holder.setSofisFile(holder.getSofisFilesSigned());
                documents = holder.getSofisFile();

            } else {
                if (!StringUtils.isBlank(holder.getParemeterIdentifier())) {
                    ClientService service = new ClientService();
                    service.consultaProceso(holder.getParemeterIdentifier(), holder.getParemeterPassword());
                    holder.getProceso().setCatidadFirmasAplicadas(0);
                }

                if (!holder.getSofisFile().isEmpty()) {
                    documents = holder.getSofisFile();
                }


            }
            if (!documents.isEmpty()) {
                setQtyDocument(documents.size());
                currentFile = documents.get(0);
                return true;
            } else {
                setQtyDocument(0);
                return false;
            }

        } catch (Exception ex) {
            Logger.getLogger(AppViewer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Configures the embedded viewer and builds the whole window. Top holds the title, left holds
     * the file list, centre holds the file-name banner over the viewer, and bottom holds the
     * optional copy row plus the navigation bar. The annotation callback is registered with uuid
     * before the panel is built.
     */
    private void createViewer(BorderPane borderPane) throws InvocationTargetException {

        swingController = new SwingController();
        swingController.setIsEmbeddedComponent(true);

        //configuraciones
        PropertiesManager properties = new PropertiesManager(System.getProperties(),
                ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"));

        properties.set("application.toolbar.show.utility.upane", "true");
        properties.set("application.toolbar.show.fit", "true");
        properties.set("application.statusbar", "false");
        properties.set("application.zoom.factor.default", "1.50");
        properties.set("application.toolbar.show.utility.open", "false");
        properties.set("application.toolbar.show.utility.save", "false");
        properties.set("application.toolbar.show.utility.print", "false");
        properties.set("application.toolbar.show.utility.search", "false");
        properties.set("application.toolbar.show.rotate", "false");


        properties.set("application.toolbar.show.annotation", "false");
        properties.set("application.toolbar.show.forms", "false");
        properties.set("application.toolbar.show.zoom", "true");
        properties.set("application.toolbar.show.tool", "false");

        properties.set("application.utilitypane.show.signatures", "false");
        properties.set("application.utilitypane.show.search", "false");
        properties.set("application.utilitypane.show.thumbs", "false");
        properties.set("application.utilitypane.show.layers", "false");
        properties.set("application.utilitypane.show.bookmarks", "false");
        properties.set("application.utilitypane.show.attachments", "false");

        properties.set("application.toolbar.annotation.show.arrow", "false");
        properties.set("application.toolbar.annotation.show.circle", "false");
        properties.set("application.toolbar.annotation.show.freeText", "false");
        properties.set("application.toolbar.annotation.show.highlight", "false");
        properties.set("application.toolbar.annotation.show.ink", "false");
        properties.set("application.toolbar.annotation.show.line", "false");
        properties.set("application.toolbar.annotation.show.link", "false");
        properties.set("application.toolbar.annotation.show.strikeOut", "false");
        properties.set("application.toolbar.annotation.show.text", "false");
        properties.set("application.toolbar.annotation.show.underline", "false");

        properties.set("application.utilitypane.show.annotation.flags", "false");
        properties.set("application.toolbar.show.annotation.selection", "true");
        properties.set("application.toolbar.show.annotation.highlight", "false");
        properties.set("application.toolbar.show.annotation.text", "false");

        swingController.getDocumentViewController().setAnnotationCallback(
                new SofisAnnotationCallback(
                        swingController.getDocumentViewController(), uuid, false));


        SwingViewBuilder builder = new SofisSwingViewBuilder(swingController, properties);

        viewerPanel = builder.buildViewerPanel();

        viewerPanel.revalidate();

        SwingNode swingNode = new SwingNode();
        swingNode.setContent(viewerPanel);
        swingNode.setFocusTraversable(false);


        // Crear el Separator

        Separator separator = new Separator(Orientation.HORIZONTAL);

        VBox vBoxTop = new VBox();

        Label lblUbicarFirma = new Label();
        lblUbicarFirma.setStyle("-fx-text-fill: black; -fx-font-size:25; -fx-font-weight: bold; ");
        lblUbicarFirma.setText(msgUtil.getValue("MSG_UBICAR_FIRMA"));

        vBoxTop.setAlignment(Pos.CENTER_LEFT);
        vBoxTop.setStyle("-fx-padding: 35 0 20 25;");
        vBoxTop.getChildren().addAll(new Node[]{lblUbicarFirma});

        btnCopiarUbicaciones = new Button(msgUtil.getValue("MSG_BTN_COPIAR_UBICACIONES"));
        btnCopiarUbicaciones.getStyleClass().add("btn-secondary");

        // External-system mode changes the Continue label and hides Back.
        Button btnContinuar = new Button(UtilsValidation.isSistemasExternos() ? msgUtil.getValue("MSG_BTN_CONTINUE") : msgUtil.getValue("MSG_BTN_CONTINUE2"));
        btnContinuar.getStyleClass().add("btn-primary");
        btnCancelar.getStyleClass().add("btn-secondary");
        btnVolver.getStyleClass().add("btn-secondary");

        if (UtilsValidation.isSistemasExternos()) {
            btnVolver.setVisible(false);
        }

        btnCopiarUbicaciones.setOnAction(ae -> copiarUbicaciones());
        // Every button repeats its action on Enter while it has focus, so keyboard users get the
        // same behaviour as a click.
        btnCopiarUbicaciones.setOnKeyPressed(ae -> {
            if (ae.getCode() == KeyCode.ENTER) {
                this.copiarUbicaciones();
            }
        });

        btnContinuar.setOnAction((ActionEvent ae) -> {
            try {

                continuar(ae);

            } catch (IOException ex) {
                Logger.getLogger(DisplayFilesController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        btnContinuar.setOnKeyPressed((KeyEvent ke) -> {
            if (ke.getCode() == KeyCode.ENTER) {
                try {
                    continuar(ke);
                } catch (IOException ex) {
                    Logger.getLogger(DisplayFilesController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Cancel ends the whole JVM with status 0, without going through the stage close handler.
        btnCancelar.setOnAction((ActionEvent ae) -> {
            System.exit(0);
        });

        btnCancelar.setOnKeyPressed((KeyEvent ke) -> {
            if (ke.getCode() == KeyCode.ENTER) {
                System.exit(0);
            }
        });

        btnVolver.setOnAction((ActionEvent ae) -> {
            volver(ae);
        });

        btnVolver.setOnKeyPressed((KeyEvent ke) -> {
            if (ke.getCode() == KeyCode.ENTER) {
                volver(ke);
            }
        });


        //crear los VBox para las opciones
        //BOX inicio

        VBox vBoxButton = new VBox();
        vBoxButton.setPadding(new Insets(5.0d));
        vBoxButton.setAlignment(Pos.CENTER);

        hBox = new HBox();

        hBox.setStyle("-fx-background-color: #F7F8F9; -fx-padding: 10 0 11 0;");


        // Copying locations only makes sense with at least two files, so the copy row and its
        // separator are added only then.
        if (qtyDocument > 1) {
            hBox.getChildren().addAll(new Node[]{btnCopiarUbicaciones});
            hBox.setSpacing(10.0d);
            hBox.setPadding(new Insets(5.0d));
            hBox.setAlignment(Pos.TOP_CENTER);

            vBoxButton.getChildren().add(hBox);
            vBoxButton.getChildren().add(separator);
        }


        ImageView imageViewLogo = new ImageView();
        BorderPane toolBorderPane = new BorderPane();


        HBox hBoxToolBarRight = new HBox();
        hBoxToolBarRight.getChildren().addAll(new Node[]{btnVolver, btnContinuar});
        hBoxToolBarRight.setSpacing(10);

        Image imageLogo = new Image(getClass().getResourceAsStream("/images/agesic-color.png"));
        imageViewLogo.setImage(imageLogo);
        imageViewLogo.setFitWidth(200);
        imageViewLogo.setPreserveRatio(true);

        HBox hBoxToolBarLeft = new HBox();
        hBoxToolBarLeft.setSpacing(30);
        hBoxToolBarLeft.getChildren().addAll(new Node[]{imageViewLogo, btnCancelar});

        toolBorderPane.setLeft(hBoxToolBarLeft);
        toolBorderPane.setRight(hBoxToolBarRight);

        toolBorderPane.setStyle(" -fx-background-color: #FFFFFF; -fx-padding: 10 20 5 20;");

        vBoxButton.getChildren().add(toolBorderPane);

        //logo PDF y nombre del archivo
        ImageView imageView = new ImageView();

        BorderPane borderPaneCenter = new BorderPane();

        HBox hBoxLogoNameFile = new HBox();
        Image imgPDF = new Image(getClass().getResourceAsStream("/images/pdf-2.png"));
        imageView.setImage(imgPDF);

        StackPane stackPaneforImageActivity = new StackPane();
        stackPaneforImageActivity.setAlignment(Pos.CENTER);
        stackPaneforImageActivity.getChildren().add(imageView);
        stackPaneforImageActivity.setPadding(new Insets(0.0d, 10d, 0.0d, 10d));
        imageView.setStyle("-fx-padding: 30 30 30 15;");


        hBoxLogoNameFile.setStyle("-fx-padding: 15 3 15 1; -fx-background-color: #003da5;");

        hBoxLogoNameFile.getChildren().addAll(new Node[]{stackPaneforImageActivity, lbNameCurrentFile});
        borderPaneCenter.setTop(hBoxLogoNameFile);
        borderPaneCenter.setCenter(swingNode);
        borderPane.setStyle(" -fx-background-color: #fff; -fx-padding: 0 5 5 0;");


        // Must run before vBoxLeft is filled, because cargarLista replaces the listViewFiles
        // instance that is placed there.
        cargarLista();
        Label titleFileUpload = new Label("Archivos cargados");
        titleFileUpload.setStyle(" -fx-font-weight: bold;  -fx-padding: 5 5 5 5; ");

        VBox vBoxLeft = new VBox();
        vBoxLeft.setStyle(" -fx-background-color: #FFFFFF; -fx-padding: 20 20 5 20; ");
        vBoxLeft.getChildren().addAll(new Node[]{titleFileUpload, listViewFiles});

        borderPaneCenter.setFocusTraversable(false);

        borderPane.setTop(vBoxTop);
        borderPane.setBottom(vBoxButton);
        borderPane.setCenter(borderPaneCenter);
        borderPane.setLeft(vBoxLeft);


    }

    /**
     * First harvests the current file's drawn rectangles, then lists the files that have no
     * location. The user confirms going on if any are missing, and outside external-system mode
     * picks an output directory. Navigation goes to the signing screen when the process already
     * has a signing method, and otherwise to device selection. Any exception after harvesting
     * shows a navigation error alert.
     */
    private void continuar(Event event) throws IOException {


        actualizarUbicacionesFirma();

        try {
            StageUtil stage = new StageUtil();

            List<Integer> docsSinFirma = new ArrayList<Integer>();
            // Counts over documents but reads the holder's list; inicializarAplicativo made
            // documents that same list. File numbers are 1-based, so missing locations on the
            // second and third files give the text "[2, 3]".
            for (int docNum = 0; docNum < documents.size(); ++docNum) {
                if ((holder.getSofisFile().get(docNum).getUbicacionesFirma() == null) ||
                        (holder.getSofisFile().get(docNum).getUbicacionesFirma().isEmpty())) {

                    docsSinFirma.add(docNum + 1);
                }
            }

            if (!docsSinFirma.isEmpty()) {

                // The singular or plural message key is chosen by how many files are affected.
                String mensaje = msgUtil.getValue(docsSinFirma.size() == 1 ? "MSG_DOCUMENTO_X_SIN_FIRMA_DEFINIDA" : "MSG_DOCUMENTOS_X_SIN_FIRMA_DEFINIDA");
                mensaje = mensaje.replace("{numero_doc}", "" + docsSinFirma.toString());

                AlertasUtil alerta = new AlertasUtil();
                boolean continuar = alerta.displayAlertYesNo(msgUtil.getValue("MSG_DOCUMENTOS_SIN_FIRMA_DEFINIDA"), mensaje);

                if (!continuar) {
                    return;
                }
            }

            if (!UtilsValidation.isSistemasExternos()) {
                //seleccionar un directorio para guardar los archivos
                final DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle(msgUtil.getValue("MSG_SELECTED_DIRECTORY"));

                //retornar la ruta del directorio seleccionado
                final File selectedDirectory
                        = directoryChooser.showDialog(stage.getStage());

                // Cancelling the dialog leaves any directory stored earlier in place; only when
                // none was ever stored does the blank check below stop the flow.
                if (selectedDirectory != null) {
                    holder.setDirectorySignedFiles(selectedDirectory.getAbsolutePath() + File.separator);
                }

                if (StringUtils.isBlank(holder.getDirectorySignedFiles())) {
                    AlertasUtil alerta = new AlertasUtil();
                    alerta.displayAlertError(msgUtil.getValue("MSG_VALIDATION"), msgUtil.getValue("MSG_NO_SELECTED_DIRECTORY"));
                    return;
                }
            }

            if (holder.getProceso().getMetodoFirma() != null) {
                stage.openShowAndWait(event, "Firmar");
            } else {
                stage.openShowAndWait(event, "SeleccionarDispositivo");
            }

        } catch (Exception ex) {

            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));

        }
    }

    /**
     * Clears the holder's files, closes this stage and opens the drag-and-drop screen. A failure
     * is logged and shown as a navigation error.
     */
    private void volver(Event ke) {

        try {

            holder.setSofisFile(null);

            StageUtil stageUtil = new StageUtil();
            stageUtil.close(ke);
            stageUtil.open(ke, "DragAndDrop");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "volver::: ", e);

            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError(msgUtil.getValue("MSG_ERROR_NAVEGACION"), msgUtil.getValue("MSG_ERROR_NAVEGACION_DES"));
        }
    }

    /**
     * After confirmation, harvests the current file's rectangles, then replaces every other file's
     * locations (matched by identifier) with copies of them. Page numbers are clamped to each
     * target's page count, read with PdfReader. An IOException stops the loop and is logged; files
     * handled before it keep their new locations.
     */
    private void copiarUbicaciones() {

        AlertasUtil alerta = new AlertasUtil();
        boolean copiar = alerta.displayAlertYesNo(msgUtil.getValue("MSG_DOCUMENTOS_SIN_FIRMA_DEFINIDA"), msgUtil.getValue("MSG_CONFIRMAR_COPIA_UBICACIONES"));

        if (!copiar) {
            return;
        }

        actualizarUbicacionesFirma();

        try {
            for (SofisFile sFile : holder.getSofisFile()) {
                if (!sFile.getIdentificadorFile().equals(currentFile.getIdentificadorFile())) {
                    sFile.getUbicacionesFirma().clear();
                    for (UbicacionFirma uFirma : currentFile.getUbicacionesFirma()) {
                        // The target's last page index is its page count minus 1. For example, a
                        // location on page index 4 copied to a 3-page file is clamped to index 2.
                        sFile.getUbicacionesFirma().add(new UbicacionFirma(validateNumberPage(uFirma.getPagina(), new PdfReader(sFile.getBytes()).getNumberOfPages() - 1),
                                uFirma.getPosX(), uFirma.getPosY(), uFirma.getWidth(), uFirma.getHeight()));
                    }
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, DisplayFilesController.class.getName(), ex);
        }
    }

    /**
     * Returns the smaller of the two, limiting a 0-based page index to the last valid index; for
     * example, (5, 2) gives 2 and (1, 2) gives 1.
     */
    private int validateNumberPage(int pagToAssing, int pagMaxFile) {
        return pagToAssing > pagMaxFile ? pagMaxFile : pagToAssing;
    }

    /**
     * Creates a fresh list over the holder's files. Each cell shows a PDF icon, the name and a pin
     * icon; the pin is black when the file has locations, and otherwise white while hovered and
     * grey when not. Selecting a file harvests the outgoing file's rectangles before switching to
     * the new one.
     */
    private void cargarLista() {


        listViewFiles = new ListView();

        ObservableList<SofisFile> elements = FXCollections.observableArrayList(holder.getSofisFile());

        listViewFiles.setItems(elements);
        listViewFiles.setStyle("-fx-background-color: #FFF;");
        listViewFiles.setPrefHeight(600);
        listViewFiles.setFocusTraversable(false);

        listViewFiles.setCellFactory(listView -> new ListCell<SofisFile>() {
            private ImageView imageAncla = new ImageView();
            private ImageView imagePDF = new ImageView();

            @Override
            public void updateItem(SofisFile sf, boolean empty) {
                super.updateItem(sf, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {

                    // Hover swaps the PDF icon and the empty-pin colour; images are reloaded from
                    // the classpath on each update.
                    if (isHover()) {
                        imagePDF.setImage(new Image(getClass().getResourceAsStream("/images/pdf-2.png")));
                        imageAncla.setImage(new Image(getClass().getResourceAsStream(sf.getUbicacionesFirma().isEmpty() ? "/images/pin-white.png" : "/images/pin-black.png")));
                    } else {
                        imagePDF.setImage(new Image(getClass().getResourceAsStream("/images/pdf.png")));
                        imageAncla.setImage(new Image(getClass().getResourceAsStream(sf.getUbicacionesFirma().isEmpty() ? "/images/pin-gray.png" : "/images/pin-black.png")));
                    }


                    Label labelName = new Label(sf.getNombre());
                    labelName.setMinWidth(Region.USE_PREF_SIZE);
                    labelName.setPrefWidth(175.0);
                    HBox hbox = new HBox(imagePDF, labelName, imageAncla);
                    setGraphic(hbox);


                }
            }
        });


        listViewFiles.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<SofisFile>() {
            @Override
            public void changed(ObservableValue<? extends SofisFile> observable,
                                SofisFile oldValue, SofisFile newValue) {

                // Must run while currentFile is still the outgoing file, because harvesting writes
                // into currentFile.
                actualizarUbicacionesFirma();
                currentFile = newValue;
                lbNameCurrentFile.setText(currentFile.getNombre());
                openDocument();
                // Refresh redraws the cells so the pin icons match the locations just harvested.
                listViewFiles.refresh();
            }
        });

    }

    /**
     * Maps an annotation rectangle by the page's Rotate value, using the page size that getSize
     * reports for that rotation. A computed coordinate below 0 becomes 1, and any value other than
     * 0, 90, 180 or 270 leaves the rectangle unchanged.
     */
    private Rectangle2D.Float changeForRotation(final int rotation, final Rectangle2D.Float annotPos,
                                                final Page page) {
        Rectangle2D.Float rect = annotPos;
        switch (rotation) {
            case 0:
                logger.log(Level.INFO, "Página tiene una rotación de 0\u00b0");
                break;
            case 90:
                logger.log(Level.INFO, "Página tiene una rotación de 90\u00b0");
                // At 90 degrees the new x is the old y, the new y is width minus x minus rect
                // width, and width and height swap. For example, width 842, x 100 and rect width
                // 200 give y 542.
                Float y = (float) (page.getSize(page.getFloat(Page.ROTATE_KEY)).getWidth() - annotPos.x) - annotPos.width;
                y = y < 0 ? 1 : y;
                rect = new Rectangle2D.Float(annotPos.y, y,
                        annotPos.height, annotPos.width);
                break;
            case 180:
                logger.log(Level.INFO, "Página tiene una rotación de 180\u00b0");
                // At 180 degrees both axes are mirrored. For example, page 595x842 with rect (100,
                // 50, 200, 80) gives x 595-100-200=295 and y 842-50-80=712, with the size
                // unchanged.
                Float x = (float) (page.getSize(page.getFloat(Page.ROTATE_KEY)).getWidth() - annotPos.x) - annotPos.width;
                y = (float) (page.getSize(page.getFloat(Page.ROTATE_KEY)).getHeight() - annotPos.y) - annotPos.height;
                y = y < 0 ? 1 : y;
                x = x < 0 ? 1 : x;
                rect = new Rectangle2D.Float(x, y,
                        annotPos.width, annotPos.height);
                break;
            case 270:
                logger.log(Level.INFO, "Página tiene una rotación de 270\u00b0");

                // At 270 degrees the new x is height minus y minus rect height, the new y is the
                // old x, and width and height swap.
                x = (float) (page.getSize(page.getFloat(Page.ROTATE_KEY)).getHeight() - annotPos.y) - annotPos.height;
                x = x < 0 ? 1 : x;
                rect = new Rectangle2D.Float(x, annotPos.x,
                        annotPos.height, annotPos.width);
                break;
            default:
                logger.log(Level.INFO, "Página tiene una rotación no permitida {0} ", rotation);
                break;
        }

        return rect;

    }

    public List<SofisFile> getDocuments() {
        return documents;
    }

    public void setDocuments(List<SofisFile> documents) {
        this.documents = documents;
    }

    public Integer getQtyDocument() {
        return qtyDocument;
    }

    public void setQtyDocument(Integer qtyDocument) {
        this.qtyDocument = qtyDocument;
    }

    public SofisFile getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(SofisFile currentFile) {
        this.currentFile = currentFile;
    }

}
