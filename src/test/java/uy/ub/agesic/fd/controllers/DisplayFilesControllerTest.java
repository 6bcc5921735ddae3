/*
 * Exercises drawing a signature box in the embedded Swing PDF viewer of the files screen. Three
 * files are loaded: a three-page PDF, a one-page PDF and a one-page PDF rotated 180 degrees. A box
 * is dragged on the last page of the first file, and locations are copied to all documents. The
 * second file must get the same box on page 0. Switching files must keep the first box. The
 * rotated file's copied box must keep the drawn width and height once saved. Fixed sleeps give the
 * Swing viewer time to render between steps.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;

import javafx.embed.swing.SwingNode;
import javafx.geometry.Bounds;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.utils.SofisFile;

class DisplayFilesControllerTest {

    @TempDir
    Path dir;

    @Test
    void elRecuadroDibujadoQuedaEnElArchivoYSeCopiaAlOtroConLaPaginaAjustada() throws Exception {
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();
        programa.agregar(Programa.pdf(dir, "tres.pdf", 3), Programa.pdf(dir, "una.pdf", 1), girada(dir));
        programa.clic("#btnUbicarFirma");
        // The viewer appears asynchronously after the button, so the test waits for a SwingNode
        // before querying it.
        WaitForAsyncUtils.waitFor(30, java.util.concurrent.TimeUnit.SECONDS,
                () -> programa.lookup((javafx.scene.Node n) -> n instanceof SwingNode).tryQuery().isPresent());
        SwingNode visor = programa.lookup((javafx.scene.Node n) -> n instanceof SwingNode).query();
        Thread.sleep(3000);

        // Ir a la última página con el botón del visor y dibujar un recuadro con la herramienta
        // que la pantalla deja pulsada.
        SwingUtilities.invokeAndWait(() -> boton(visor.getContent(), "Last Page").doClick());
        Thread.sleep(1500);
        Bounds area = visor.localToScreen(visor.getBoundsInLocal());
        // The drag starts at the viewer's centre in screen coordinates and ends 150 right and 60
        // down, comfortably over the 50 by 20 minimum asserted below.
        double x = area.getMinX() + area.getWidth() / 2;
        double y = area.getMinY() + area.getHeight() / 2;
        programa.drag(x, y).moveTo(programa.point(x + 150, y + 60)).drop();
        Thread.sleep(1000);

        programa.clic("Copiar ubicaciones a todos los documentos");
        programa.responder(programa.alerta(10), "Sí");

        List<SofisFile> archivos = ProcesoHolder.getInstance().getSofisFile();
        assertEquals(1, archivos.get(0).getUbicacionesFirma().size());
        UbicacionFirma dibujada = archivos.get(0).getUbicacionesFirma().get(0);
        // Pages count from zero, so the last page of the three-page file is 2.
        assertEquals(2, dibujada.getPagina());
        assertTrue(dibujada.getWidth() > 50 && dibujada.getHeight() > 20, dibujada.toString());
        // The one-page file only has page 0, so the copy keeps position and size with the page set
        // to 0.
        assertEquals(List.of(new UbicacionFirma(0, dibujada.getPosX(), dibujada.getPosY(), dibujada.getWidth(), dibujada.getHeight())),
                archivos.get(1).getUbicacionesFirma());

        // Al elegir otro archivo de la lista, el recuadro del primero se conserva.
        programa.clic("una.pdf");
        WaitForAsyncUtils.waitForFxEvents();
        Thread.sleep(1500);
        assertEquals(List.of(dibujada), archivos.get(0).getUbicacionesFirma());

        // En una página girada 180°, el recuadro copiado conserva su ancho y su alto al guardarse.
        programa.clic("girada.pdf");
        WaitForAsyncUtils.waitForFxEvents();
        Thread.sleep(1500);
        programa.clic("una.pdf");
        WaitForAsyncUtils.waitForFxEvents();
        Thread.sleep(1500);
        assertEquals(1, archivos.get(2).getUbicacionesFirma().size());
        UbicacionFirma girada = archivos.get(2).getUbicacionesFirma().get(0);
        assertEquals(List.of(dibujada.getWidth(), dibujada.getHeight()), List.of(girada.getWidth(), girada.getHeight()), girada.toString());
    }

    /**
     * Builds a one-page PDF whose first page has /Rotate 180, written by a stamper to girada.pdf;
     * origen.pdf is only its source.
     */
    private static Path girada(Path dir) throws Exception {
        com.itextpdf.text.pdf.PdfReader pdf = new com.itextpdf.text.pdf.PdfReader(Programa.pdf(dir, "origen.pdf", 1).toString());
        pdf.getPageN(1).put(com.itextpdf.text.pdf.PdfName.ROTATE, new com.itextpdf.text.pdf.PdfNumber(180));
        Path archivo = dir.resolve("girada.pdf");
        new com.itextpdf.text.pdf.PdfStamper(pdf, java.nio.file.Files.newOutputStream(archivo)).close();
        return archivo;
    }

    /**
     * Depth-first search of the Swing tree for the first button whose tooltip equals the text;
     * returns null when none matches.
     */
    private static AbstractButton boton(Component c, String tooltip) {
        if (c instanceof AbstractButton && tooltip.equals(((AbstractButton) c).getToolTipText())) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component hijo : ((Container) c).getComponents()) {
                AbstractButton b = boton(hijo, tooltip);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
