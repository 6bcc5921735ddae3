/*
 * Checks how the viewer's start reacts to each version a local platform process reports. "1.0.0"
 * opens the devices screen with no alert. "2.0.0" offers a download and goes on after "Descargar
 * más tarde". "0.9.0" shows the disabled-version error and opens nothing. With no platform, the
 * proxy warning appears and start goes on. All starts share one URL and port, and earlier device
 * windows stay open, so the count of showing device windows goes 1, 2, 2, 3. Each platform process
 * is stopped before the next start reuses the port.
 */
package uy.ub.agesic.fd.application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class VersionTest {

    @TempDir
    Path dir;

    /**
     * Counts showing windows whose scene holds #lblEstadoCedula; earlier windows are never closed
     * here, so the result accumulates across restarts.
     */
    private int pantallasDeDispositivos(Programa programa) {
        return programa.ventanas(s -> s.isShowing() && s.getScene().lookup("#lblEstadoCedula") != null).size();
    }

    /**
     * Arranca de nuevo la aplicación (su start) con la plataforma en esa versión, o sin ella.
     */
    private Process arrancar(Programa programa, Path datos, int puerto, String version) throws Exception {
        // A null version starts no platform and returns null, which the caller then has nothing to
        // stop.
        Process plataforma = version == null ? null : Programa.plataforma(datos, puerto, version);
        // start must run on the FX application thread; its checked exception is rethrown unchecked
        // because a Runnable cannot throw it.
        Platform.runLater(() -> {
            try {
                new AppViewer().start(new Stage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return plataforma;
    }

    @Test
    void lasCuatroRespuestasDeLaVersion() throws Exception {
        Path datos = Files.createDirectory(dir.resolve("datos"));
        int puerto = Programa.puertoLibre();
        // Set before any start so every start in this test queries the same address as the
        // platform processes.
        ProcesoHolder.getInstance().setParemeterUrl("http://127.0.0.1:" + puerto + "/");

        // "ok": la pantalla de dispositivos abre sin avisos.
        Process plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        Programa programa = Programa.iniciar(true);
        programa.esperar("#lblEstadoCedula");
        assertEquals(1, pantallasDeDispositivos(programa));
        Programa.detener(plataforma);

        // Una versión anterior: ofrece descargar; "más tarde" avisa y sigue.
        plataforma = arrancar(programa, datos, puerto, "2.0.0");
        DialogPane descarga = programa.alerta(30);
        assertEquals("Hay una nueva versión de la aplicación disponible para descargar.", descarga.getHeaderText());
        programa.responder(descarga, "Descargar más tarde");
        programa.responder(programa.alerta(10), "OK");
        programa.esperar("#lblEstadoCedula");
        // Two: the window from the "1.0.0" start plus the new one.
        assertEquals(2, pantallasDeDispositivos(programa));
        Programa.detener(plataforma);

        // Una versión rechazada: error y la pantalla de dispositivos no abre.
        plataforma = arrancar(programa, datos, puerto, "0.9.0");
        DialogPane rechazo = programa.alerta(30);
        assertEquals("Esta versión de la aplicación ya no está habilitada. Descargue la nueva versión desde la plataforma.", rechazo.getContentText());
        programa.responder(rechazo, "OK");
        // The pause gives a window that should not open time to appear, so an unchanged count of 2
        // means something.
        Thread.sleep(1000);
        assertEquals(2, pantallasDeDispositivos(programa));
        Programa.detener(plataforma);

        // Sin plataforma: avisa del proxy y sigue.
        arrancar(programa, datos, puerto, null);
        DialogPane proxy = programa.alerta(30);
        assertEquals("Atención", proxy.getHeaderText());
        programa.responder(proxy, "OK");
        programa.esperar("#lblEstadoCedula");
        Thread.sleep(1000);
        assertEquals(3, pantallasDeDispositivos(programa));
    }
}
