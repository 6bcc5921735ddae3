/*
 * Runs the external-process flow on a first start: process P4 with one signer is served by the
 * platform, and the program starts from a parameters file. The consent window is then closed and
 * the PIN entered. The test checks the saved statistics answer, one valid token signature on the
 * process PDF and the finalizado marker.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;

class ExternosPrimerInicioTest extends ConPlataforma {

    @Test
    void elConsentimientoDelPrimerInicioDejaElProcesoDelArchivoDeParametros() throws Exception {
        Programa.conectarToken(true);
        Path datos = Files.createDirectory(dir.resolve("datos"));
        Path pdf = Programa.proceso(datos, "P4", "K4", "12345678;true");
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        Programa programa = Programa.iniciar(false, Programa.parametros(dir, "P4", "K4", puerto).toString());

        // La ventana del consentimiento se abre sobre los documentos del proceso.
        programa.esperar("#cbAceptoClausula");
        programa.clic("#btnCerrar");
        // The box is never ticked, yet closing the window is enough for the answer to be stored as
        // "true".
        assertEquals("true", Programa.PREFS.get("YA_INGRESO_RESPUESTA_ESTADISTICAS", ""));

        programa.continuarYFirmar("123456");

        programa.esperar("#listFilesSigned");
        assertTrue(Programa.firmasValidas(Files.readAllBytes(pdf), 1, Programa.certificadoToken("01")));
        assertTrue(Files.exists(datos.resolve("P4/finalizado")));
    }
}
