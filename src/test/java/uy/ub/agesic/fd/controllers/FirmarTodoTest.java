package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class FirmarTodoTest {

    @TempDir
    Path dir;

    @Test
    void firmarTodoDejaUnSoloRecuadroEnLaUltimaPaginaDeCadaPdfYAbreFirmarQueAvisaSinPin() throws Exception {
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();
        programa.agregar(Programa.pdf(dir, "tres.pdf", 3), Programa.pdf(dir, "una.pdf", 1));

        // La carpeta ya elegida queda si se cancela el selector.
        ProcesoHolder.getInstance().setDirectorySignedFiles(dir + "/");
        programa.usarSelector("#btnFirmarTodo", "Seleccione la carpeta", null);
        programa.esperar("#txtPassword");
        // Cancelar y volver a "Firmar todo" no suma otro recuadro.
        programa.clic("#btnCancelar");
        programa.usarSelector("#btnFirmarTodo", "Seleccione la carpeta", null);
        programa.esperar("#txtPassword");

        List<UbicacionFirma> tres = ProcesoHolder.getInstance().getSofisFile().get(0).getUbicacionesFirma();
        List<UbicacionFirma> una = ProcesoHolder.getInstance().getSofisFile().get(1).getUbicacionesFirma();
        assertEquals(List.of(new UbicacionFirma(2, 36, 36, 200, 60)), tres);
        assertEquals(List.of(new UbicacionFirma(0, 36, 36, 200, 60)), una);

        // Pressing Firmar with the PIN field empty must raise the alert and leave the PIN window
        // open, as the last assertion confirms.
        programa.clic("#btnFirmar");
        DialogPane aviso = programa.alerta(10);
        assertEquals("Ingrese el PIN del dispositivo.", aviso.getContentText());
        programa.responder(aviso, "OK");
        assertTrue(programa.lookup("#txtPassword").query().getScene().getWindow().isShowing());
    }
}
