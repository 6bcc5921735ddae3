/*
 * Checks that a statistic recorded while no platform listens is kept in the
 * ESTADISTICAS_PENDIENTES preference and is sent after the next signing once a platform runs. With
 * consent on, signing one PDF leaves one pending entry. A platform then starts on the same port,
 * and a PDF plus an XML are signed. The platform's estadisticas.log must then hold two records,
 * the new PDF_XML one first and the pending PDF one second. The pending preference must end empty.
 */
package uy.ub.agesic.fd.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class EstadisticasTest extends ConPlataforma {

    @Test
    void sinPlataformaLaEstadisticaQuedaPendienteYSeEnviaConLaFirmaSiguiente() throws Exception {
        Programa.conectarToken(true);
        Programa.PREFS.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", true);
        // Starts with no pending entries so the exact regex below sees only this test's record.
        Programa.PREFS.remove("ESTADISTICAS_PENDIENTES");
        Path datos = Files.createDirectory(dir.resolve("datos"));
        Path salida = Files.createDirectory(dir.resolve("firmados"));
        int puerto = Programa.puertoLibre();
        ProcesoHolder.getInstance().setParemeterUrl("http://127.0.0.1:" + puerto + "/");
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();

        programa.firmarTodo(salida, "123456", Programa.pdf(dir, "uno.pdf", 1));
        programa.esperar("#listFilesSigned");
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> !Programa.PREFS.get("ESTADISTICAS_PENDIENTES", "").isEmpty());
        // One entry, led by a comma, with fields joined by #; [-0-9 :]+ accepts the date-time
        // field, and the final fields read PDF, 1 document, false.
        assertTrue(Programa.PREFS.get("ESTADISTICAS_PENDIENTES", "").matches(",APLICATIVO#localhost#[-0-9 :]+#CEDULA#LOCAL#PDF#1#false"),
                Programa.PREFS.get("ESTADISTICAS_PENDIENTES", ""));

        // Same port as the URL set above, so the pending entry can now reach this platform; the
        // inherited field holds the process.
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        programa.clic("#btnFirmaOtro");
        programa.esperar("#rbCedulaIdentidad");
        programa.clic("#rbCedulaIdentidad").clic("#btnAceptar");
        programa.esperar("#tableFiles");
        programa.firmarTodo(salida, "123456", Programa.pdf(dir, "dos.pdf", 1), Files.writeString(dir.resolve("d.xml"), "<a/>"));
        programa.esperar("#listFilesSigned");

        Path recibidas = datos.resolve("estadisticas.log");
        // Waits for both records, one per signing sent in this run, before reading their order.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Files.exists(recibidas) && Files.readAllLines(recibidas).size() == 2);
        List<String> registros = Files.readAllLines(recibidas);
        assertTrue(registros.get(0).contains("\"tipoArchivo\":\"PDF_XML\"") && registros.get(0).contains("\"cantidadDocumentos\":2"), registros.get(0));
        assertTrue(registros.get(1).contains("\"tipoArchivo\":\"PDF\"") && registros.get(1).contains("\"sistemaIniciador\":\"APLICATIVO\""), registros.get(1));
        // The default "x" makes the wait end only once the key holds an empty string, not while it
        // is absent.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Programa.PREFS.get("ESTADISTICAS_PENDIENTES", "x").isEmpty());
        assertEquals("", Programa.PREFS.get("ESTADISTICAS_PENDIENTES", "x"));
    }
}
