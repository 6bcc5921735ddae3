/*
 * Two overrides of ICEpdf SwingViewBuilder hooks; the superclass builds the rest of the viewer.
 */
package uy.ub.agesic.fd.icepdf;

import javax.swing.JToggleButton;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.utility.annotation.AnnotationPanel;
import org.icepdf.ri.util.PropertiesManager;

/**
 * Constructor del visor: usa SofisAnnotationPanel como panel de anotaciones y nombra el botón de
 * recuadros para poder encontrarlo en el visor.
 */
public class SofisSwingViewBuilder extends SwingViewBuilder {

    public SofisSwingViewBuilder(SwingController controller, PropertiesManager properties) {
        super(controller, properties);
    }

    @Override
    public AnnotationPanel buildAnnotationPanel() {
        // The panel gets the builder's utility toolbar and, when a controller exists, is
        // registered with it, so the controller keeps the same object that is returned.
        SofisAnnotationPanel panel = new SofisAnnotationPanel(viewerController, propertiesManager);
        panel.setAnnotationUtilityToolbar(buildAnnotationUtilityToolBar());
        if (viewerController != null) {
            viewerController.setAnnotationPanel(panel);
        }
        return panel;
    }

    @Override
    public JToggleButton buildSquareAnnotationToolButton() {
        JToggleButton boton = super.buildSquareAnnotationToolButton();
        // Swing components carry no name by default, and this one lets code find the button by
        // getName.
        boton.setName("btnSquareAnnotationTool");
        return boton;
    }
}
