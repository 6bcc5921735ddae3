/*
 * Stores process P2 whose signer entry holds 99999999 and signs with a connected token, expecting
 * the error that the certificate's document matches no signer. The PDF bytes are read before
 * signing and compared after, so the file must be left unchanged.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;

class ExternosFirmanteTest extends ConPlataforma {

    @Test
    void unCertificadoCuyoDocumentoNoEstaEntreLosFirmantesNoFirma() throws Exception {
        Programa.conectarToken(true);
        Path datos = Files.createDirectory(dir.resolve("datos"));
        // The signer document given here is one the test expects the token's certificate not to
        // match.
        Path pdf = Programa.proceso(datos, "P2", "K2", "99999999;true");
        byte[] original = Files.readAllBytes(pdf);
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        Programa programa = Programa.iniciar(true, Programa.parametros(dir, "P2", "K2", puerto).toString());

        programa.continuarYFirmar("123456");

        DialogPane error = programa.alerta(30);
        assertEquals("El documento del certificado no corresponde a ninguno de los firmantes del proceso.", error.getContentText());
        programa.responder(error, "OK");
        // Byte-for-byte comparison shows nothing was written to the process document.
        assertArrayEquals(original, Files.readAllBytes(pdf));
    }
}
