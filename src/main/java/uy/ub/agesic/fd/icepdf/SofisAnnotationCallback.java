/*
 * Extends ICEpdf's annotation callback to tag every newly created annotation with the current
 * process identifier under the entry key "PFEA". When debug is on, it logs a full dump of the
 * annotation before and after the superclass handles a new or updated annotation. The other
 * overrides delegate straight to the superclass, so only creation changes the annotation itself.
 * The identifier and the debug flag are fixed at construction.
 */
package uy.ub.agesic.fd.icepdf;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepdf.core.pobjects.Page;
import org.icepdf.core.pobjects.actions.Action;
import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.common.views.DocumentViewController;
import org.icepdf.ri.common.views.PageViewComponent;

/**
 * <p>Controlador del Panel de Anotaciones y cuadro de texto de PDF</p>
 *
 */
public class SofisAnnotationCallback extends MyAnnotationCallback {

    private static final Logger logger = Logger.getLogger(SofisAnnotationCallback.class.getName());

    /**
     * Value written into each new annotation's entries. It is final, so every annotation tagged by
     * this callback gets the same value.
     */
    private final String identificadorProceso;
    /**
     * Gates imprimirAnotacion; when false, that method returns at once and nothing is logged.
     */
    private final boolean debug;

    public SofisAnnotationCallback(DocumentViewController documentViewController, final String identificadorProceso, final boolean debug) {
        super(documentViewController);
        this.identificadorProceso = identificadorProceso;
        this.debug = debug;
    }

    /**
     * Overridden without changes, so link and action handling stays exactly as in the superclass.
     */
    @Override
    public void processAnnotationAction(Annotation annotation, Action action, int x, int y) {
        super.processAnnotationAction(annotation, action, x, y);
    }

    @Override
    public void pageAnnotationsInitialized(Page page) {
        super.pageAnnotationsInitialized(page);
    }

    /**
     * The order is: log "new-1", add the entry, let the superclass handle the annotation, then log
     * "new-2". The entry is therefore already present when the superclass processes it, and the
     * second dump shows the tagged state. Map.put replaces any existing "PFEA" value, so a
     * repeated call leaves one entry holding this callback's identifier.
     */
    @Override
    public void newAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
        imprimirAnotacion("new-1", annotationComponent.getAnnotation());
        annotationComponent.getAnnotation().getEntries().put("PFEA", identificadorProceso);
        super.newAnnotation(pageComponent, annotationComponent);
        imprimirAnotacion("new-2", annotationComponent.getAnnotation());
    }

    /**
     * Dumps before ("upd-1") and after ("upd-2") the superclass call, so debug output shows what
     * the update changed; no entry is added here.
     */
    @Override
    public void updateAnnotation(AnnotationComponent annotationComponent) {
        imprimirAnotacion("upd-1", annotationComponent.getAnnotation());
        super.updateAnnotation(annotationComponent);
        imprimirAnotacion("upd-2", annotationComponent.getAnnotation());
    }

    /**
     * Writes a banner with etiqueta, then one INFO line per annotation property, using
     * java.util.logging {0} placeholders. For example, etiqueta "upd-2" marks the state after an
     * update.
     */
    private void imprimirAnotacion(final String etiqueta, final Annotation anotacion) {
        if (!debug) return;
        logger.log(Level.INFO, "====[{0}]==============================================", etiqueta);
        logger.log(Level.INFO, "getClass: {0}", anotacion.getClass().getName());
        logger.log(Level.INFO, "getAction: {0}", anotacion.getAction());
        logger.log(Level.INFO, "getContents: {0}", anotacion.getContents());
        logger.log(Level.INFO, "toString: {0}", anotacion);
        logger.log(Level.INFO, "getAppearances: {0}", anotacion.getAppearances().keySet());
        logger.log(Level.INFO, "getBbox: {0}", anotacion.getBbox());
        logger.log(Level.INFO, "getBorder: {0}", anotacion.getBorder());
        logger.log(Level.INFO, "getBorderStyle: {0}", anotacion.getBorderStyle());
        logger.log(Level.INFO, "getBorderStyleStroke: {0}", anotacion.getBorderStyleStroke());
        logger.log(Level.INFO, "getBorderType: {0}", anotacion.getBorderType());
        logger.log(Level.INFO, "getColor: {0}", anotacion.getColor());
        logger.log(Level.INFO, "getCurrentAppearance: {0}", anotacion.getCurrentAppearance());
        logger.log(Level.INFO, "getEntries: {0}", anotacion.getEntries());
        // The entries map may be null, so it is checked before iterating. Each key is then logged
        // on a tab-indented line as key=value, using a two-element parameter array for {0} and
        // {1}.
        if (anotacion.getEntries() != null) {
            for (Object clave : anotacion.getEntries().keySet()) {
                logger.log(Level.INFO, "\t{0}={1}", new Object[]{clave, anotacion.getEntries().get(clave)});
            }
        }
        logger.log(Level.INFO, "getFlagHidden: {0}", anotacion.getFlagHidden());
        logger.log(Level.INFO, "getFlagInvisible: {0}", anotacion.getFlagInvisible());
        logger.log(Level.INFO, "getFlagLocked: {0}", anotacion.getFlagLocked());
        logger.log(Level.INFO, "getFlagLockedContents: {0}", anotacion.getFlagLockedContents());
        logger.log(Level.INFO, "getFlagNoRotate: {0}", anotacion.getFlagNoRotate());
        logger.log(Level.INFO, "getFlagNoView: {0}", anotacion.getFlagNoView());
        logger.log(Level.INFO, "getFlagNoZoom: {0}", anotacion.getFlagNoZoom());
        logger.log(Level.INFO, "getFlagPrint: {0}", anotacion.getFlagPrint());
        logger.log(Level.INFO, "getFlagReadOnly: {0}", anotacion.getFlagReadOnly());
        logger.log(Level.INFO, "getFlagToggleNoView: {0}", anotacion.getFlagToggleNoView());
        logger.log(Level.INFO, "getLibrary: {0}", anotacion.getLibrary());
        logger.log(Level.INFO, "getLineStyle: {0}", anotacion.getLineStyle());
        logger.log(Level.INFO, "getLineThickness: {0}", anotacion.getLineThickness());
        logger.log(Level.INFO, "getParentAnnotation: {0}", anotacion.getParentAnnotation());
        logger.log(Level.INFO, "getShapes: {0}", anotacion.getShapes());
        // Shapes may be null and is checked first. The six nested lines all share the label
        // "getShapes", so in the log they are told apart only by their order.
        if (anotacion.getShapes() != null) {
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getAlpha());
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getImages());
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getPageText());
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getRule());
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getShapes());
            logger.log(Level.INFO, "\tgetShapes: {0}", anotacion.getShapes().getShapesCount());
        }
        logger.log(Level.INFO, "getSubType: {0}", anotacion.getSubType());
        logger.log(Level.INFO, "getUserSpaceRectangle: {0}", anotacion.getUserSpaceRectangle());
        // Only square annotations expose getRectangle, so the cast happens after the instanceof
        // check.
        if (anotacion instanceof SquareAnnotation) {
            final SquareAnnotation squareAnnotation = (SquareAnnotation) anotacion;
            logger.log(Level.INFO, "getRectangle: {0}", squareAnnotation.getRectangle());
        }
    }

    /**
     * Removal delegates unchanged and is not logged, even when debug is on.
     */
    @Override
    public void removeAnnotation(PageViewComponent pageComponent, AnnotationComponent annotationComponent) {
        super.removeAnnotation(pageComponent, annotationComponent);
    }
}
