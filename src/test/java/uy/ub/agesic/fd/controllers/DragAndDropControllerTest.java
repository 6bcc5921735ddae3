/*
 * Checks adding files through the chooser and the table. A folder holding a real PDF and a text
 * file named falso.pdf must yield one error naming falso.pdf, while the PDF stays listed. An XML
 * added next becomes the second row. The second button found in the table deletes the first row
 * after confirmation.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.utils.SofisFile;

class DragAndDropControllerTest {

    @TempDir
    Path dir;

    @Test
    void aceptaPdfYXmlRechazaOtroArchivoNombrandoloYBorraUnaFila() throws Exception {
        Path xml = Files.writeString(dir.resolve("datos.xml"), "<a><b>1</b></a>");
        // The helper writes contrato.pdf; falso.pdf holds only text, so its extension alone must
        // not get it accepted.
        Path lote = Files.createDirectory(dir.resolve("lote"));
        Programa.pdf(lote, "contrato.pdf", 1);
        Files.writeString(lote.resolve("falso.pdf"), "hola");
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();

        // En una misma selección, un PDF y después un texto llamado falso.pdf: se rechaza el texto
        // y el PDF de antes queda listado enseguida.
        programa.usarSelector("#btnBuscarArchivos", "Documentos PDF y XML", lote + "/");
        DialogPane error = programa.alerta(10);
        assertTrue(error.getContentText().endsWith(": falso.pdf"), error.getContentText());
        programa.responder(error, "OK");
        TableView<SofisFile> tabla = programa.lookup("#tableFiles").query();
        // Only the real PDF was kept from the folder.
        assertEquals(1, tabla.getItems().size());

        programa.agregar(xml);
        assertEquals(2, tabla.getItems().size());
        assertEquals("contrato.pdf", tabla.getItems().get(0).getNombre());
        assertEquals("xml", tabla.getItems().get(1).getTipo());

        // El segundo botón de la fila borra, después de confirmar.
        Button borrar = programa.from(tabla).lookup(".button").nth(1).queryButton();
        programa.clickOn(borrar);
        programa.responder(programa.alerta(10), "Sí");
        assertEquals(1, tabla.getItems().size());
        // The XML moves up to row 0 once the PDF row is deleted.
        assertEquals("datos.xml", tabla.getItems().get(0).getNombre());
    }
}
