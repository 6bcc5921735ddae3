/*
 * Signs a two-page PDF and an XML file in one batch with the connected token. The test then checks
 * the names in the signed list and that both outputs verify against the token's certificate 01.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.utils.SofisFile;

class FirmaConTokenTest {

    @TempDir
    Path dir;

    @Test
    void conUnCertificadoFirmaEnseguidaElPdfYElXmlYLosGuardaFirmados() throws Exception {
        Programa.conectarToken(true);
        Path salida = Files.createDirectory(dir.resolve("firmados"));
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();

        programa.firmarTodo(salida, "123456", Programa.pdf(dir, "contrato.pdf", 2),
                Files.writeString(dir.resolve("datos.xml"), "<a><b>1</b></a>"));

        ListView<SofisFile> firmados = programa.esperar("#listFilesSigned");
        // Each name gets -firmado before its extension, so contrato.pdf becomes
        // contrato-firmado.pdf. The list keeps the order in which the files were passed to
        // firmarTodo.
        assertEquals(List.of("contrato-firmado.pdf", "datos-firmado.xml"),
                firmados.getItems().stream().map(SofisFile::getNombre).collect(Collectors.toList()));
        assertTrue(Programa.firmasValidas(Files.readAllBytes(salida.resolve("contrato-firmado.pdf")), 1, Programa.certificadoToken("01")));
        assertTrue(Programa.xmlValido(Files.readAllBytes(salida.resolve("datos-firmado.xml")), Programa.certificadoToken("01").getPublicKey()));
    }
}
