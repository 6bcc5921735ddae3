/*
 * The token is reported absent, so signing asks for a device model. Picking Otro and a driver
 * library writes eToken1.cfg naming that library, and the first attempt still reports that no
 * device was found. A second Firmar then signs the PDF with certificate 01.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;

class OtroModeloTest {

    @TempDir
    Path dir;

    /**
     * Runs after every outcome: it reconnects the token and removes the generated config file, so
     * later tests neither miss the token nor pick up this driver.
     */
    @AfterEach
    void restaurar() throws Exception {
        Programa.conectarToken(true);
        Files.deleteIfExists(Programa.TMP.resolve("eToken1.cfg"));
    }

    @Test
    void sinDispositivoSeEligeOtroConSuDriverYElSiguienteFirmarLoEncuentra() throws Exception {
        Programa.conectarToken(false);
        // The file is removed before starting, so the check on its contents below can only see the
        // file written during this run.
        Files.deleteIfExists(Programa.TMP.resolve("eToken1.cfg"));
        Path salida = Files.createDirectory(dir.resolve("firmados"));
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();
        programa.firmarTodo(salida, "123456", Programa.pdf(dir, "contrato.pdf", 1));

        DialogPane modelos = programa.alerta(30);
        programa.clickOn(programa.from(modelos).lookup(".combo-box").queryComboBox());
        programa.clic("Otro");
        programa.usarSelector("OK", "Seleccione el driver", "/usr/lib/softhsm/libsofthsm2.so");
        assertTrue(Files.readString(Programa.TMP.resolve("eToken1.cfg")).contains("libsofthsm2.so"));

        DialogPane error = programa.alerta(10);
        assertEquals("No se encontraron dispositivos de firma conectados.", error.getContentText());
        programa.responder(error, "OK");

        // No conectarToken(true) comes before this retry; the signature succeeds through the
        // driver chosen above.
        programa.clic("#btnFirmar");
        programa.esperar("#listFilesSigned");
        assertTrue(Programa.firmasValidas(Files.readAllBytes(salida.resolve("contrato-firmado.pdf")), 1, Programa.certificadoToken("01")));
    }
}
