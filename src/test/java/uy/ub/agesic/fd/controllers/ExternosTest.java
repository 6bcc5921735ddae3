/*
 * Drives a two-signer process from start to end. The program starts from a parameters file for P1,
 * signs its PDF with the token and uploads it. Because one signer is still expected, btnFirmarMas
 * is shown and no finalizado file exists yet. Signing again adds a second valid signature over the
 * uploaded bytes. After that, finalizado holds the request with key K1 and the extra-signer button
 * is hidden.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;

class ExternosTest extends ConPlataforma {

    @Test
    void desdeElArchivoDeParametrosFirmaSubeYFinalizaCuandoFirmaElUltimoFirmante() throws Exception {
        Programa.conectarToken(true);
        Path datos = Files.createDirectory(dir.resolve("datos"));
        // Two signer lines make cantidadFirmantes 2 in the platform's process JSON, so the first
        // signature cannot finish the process.
        Path pdf = Programa.proceso(datos, "P1", "K1", "12345678;true", "12345678;true");
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        Programa programa = Programa.iniciar(true, Programa.parametros(dir, "P1", "K1", puerto).toString());

        // Primer firmante: el PDF del proceso se abre en el visor, continuar lleva a Firmar.
        programa.continuarYFirmar("123456");

        Button firmarMas = programa.esperar("#btnFirmarMas");
        assertTrue(firmarMas.isVisible());
        assertEquals("Este proceso espera más firmantes. Puede firmar con otro certificado.",
                programa.lookup("#textOtroFirmante").<Text>query().getText());
        assertTrue(Programa.firmasValidas(Files.readAllBytes(pdf), 1, Programa.certificadoToken("01")));
        assertFalse(Files.exists(datos.resolve("P1/finalizado")));

        // Segundo y último firmante: firma sobre el archivo ya firmado y el proceso se finaliza.
        programa.clic("#btnFirmarMas");
        programa.continuarYFirmar("123456");

        // A fixed pause comes before the checks on files the platform writes, giving the upload
        // and finish requests time to arrive before those files are read.
        Thread.sleep(3000);
        programa.esperar("#listFilesSigned");
        assertTrue(Programa.firmasValidas(Files.readAllBytes(pdf), 2, Programa.certificadoToken("01")));
        // finalizado holds the raw JSON body the platform received on finalizar, so the security
        // key appears in it verbatim.
        assertTrue(Files.readString(datos.resolve("P1/finalizado")).contains("\"claveSeguridad\":\"K1\""));
        assertFalse(programa.lookup("#btnFirmarMas").<Button>query().isVisible());
    }
}
