package uy.ub.agesic.fd.icepdf;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.icepdf.core.pobjects.annotations.Annotation;
import org.icepdf.core.pobjects.annotations.SquareAnnotation;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.utility.annotation.AnnotationPanel;
import org.icepdf.ri.common.utility.annotation.AnnotationPanelAdapter;
import org.icepdf.ri.common.utility.annotation.SquareAnnotationPanel;
import org.icepdf.ri.common.views.AnnotationComponent;
import org.icepdf.ri.util.PropertiesManager;

/**
 * <p>Overriding de AnnotationPanel</p>
 *
 * @see AnnotationPanel
 */
public class SofisAnnotationPanel extends AnnotationPanel {

    private JPanel annotationPanel;
    private AnnotationPanelAdapter annotationPropertyPanel;

    public SofisAnnotationPanel(SwingController controller, PropertiesManager properties) {
        super(controller);
        // BorderLayout must be set before setearGUI, which adds the inner panel at
        // BorderLayout.NORTH.
        setLayout(new BorderLayout());
        setFocusable(true);
        setearGUI();
        this.setEnabled(true);
    }

    @Override
    public void setAnnotationUtilityToolbar(JToolBar annotationUtilityToolbar) {
        // The toolbar takes grid row 0 of the inner panel; row 1 is reserved for the property
        // panel.
        addGB(annotationPanel, annotationUtilityToolbar, 0, 0, 1, 1);
    }

    /**
     * Creates a new instance of the appropriate AnnotationPropertyPanal given
     * the current Annotation component.
     *
     * @param annotationComp Annotation compont that is currently selected.
     * @return corresponding annotation property panel.
     */
    public AnnotationPanelAdapter buildAnnotationPropertyPanel(AnnotationComponent annotationComp) {
        // Only SquareAnnotation gets a property panel; a null component, a null annotation or any
        // other type yields null.
        if (annotationComp != null) {
            Annotation annotation = annotationComp.getAnnotation();
            if (annotation != null) {
                if (annotation instanceof SquareAnnotation) {
                    return new SquareAnnotationPanel(controller);
                }
            }
        }
        return null;
    }

    /**
     * Enables the panel only when the given annotation is editable and
     * revalidates the layout.
     *
     * @param annotation annotation to show properties of.
     */
    public void setAnnotationComponent(AnnotationComponent annotation) {
        // A null argument throws NullPointerException.
        this.setEnabled(annotation.isEditable());
        this.revalidate();
    }

    private void setearGUI() {

        annotationPanel = new JPanel(new GridBagLayout());
        add(annotationPanel, BorderLayout.NORTH);

        // constraints is the inherited field that addGB reads, so it must be set before any addGB
        // call.
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 1, 5, 1);

        // With a null argument the method in this class always returns null, so no property panel
        // is added at construction unless a subclass overrides it.
        annotationPropertyPanel = buildAnnotationPropertyPanel(null);

        if (annotationPropertyPanel != null) {
            addGB(annotationPanel, annotationPropertyPanel, 0, 1, 1, 1);
        }
    }
}
