/*
 * Rebuilds the token with two certificates for this class only, signs a PDF after choosing Maria
 * Gomez in the certificate combo, and checks that the signature verifies against certificate 02.
 * After all tests the token is rebuilt with one certificate, so other classes keep the
 * single-certificate setup.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.util.WaitForAsyncUtils;

import uy.ub.agesic.fd.Programa;

class VariosCertificadosTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void tokenConDosCertificados() throws Exception {
        preparar("--second");
    }

    @AfterAll
    static void tokenConUnCertificado() throws Exception {
        preparar("");
    }

    private static void preparar(String opcion) throws Exception {
        // Runs the token preparation script with the token path and an option, sharing this
        // process's output. A nonzero exit fails the setup, so the tests do not run against a
        // half-built token.
        Process p = new ProcessBuilder("bash", "stubs/token/prepare.sh", Programa.token().toString(), opcion).inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    void conDosCertificadosFirmaConElElegidoEnLaLista() throws Exception {
        Path salida = Files.createDirectory(dir.resolve("firmados"));
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();
        programa.firmarTodo(salida, "123456", Programa.pdf(dir, "contrato.pdf", 1));

        ComboBox<?> certificados = programa.esperar("#cboCertificados");
        // Waits up to 30 seconds for the combo to show before counting its items.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, certificados::isVisible);
        assertEquals(2, certificados.getItems().size());
        programa.clic("#cboCertificados").clic("Maria Gomez").clic("#btnFirmar");

        programa.esperar("#listFilesSigned");
        assertTrue(Programa.firmasValidas(Files.readAllBytes(salida.resolve("contrato-firmado.pdf")), 1, Programa.certificadoToken("02")));
    }
}
