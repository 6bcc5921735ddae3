/*
 * Runs an external P12 process end to end. It creates a .p12 made with keytool and a parameters
 * file listing P3, K3, P12, the platform URL and EXTERNOS. The program starts with that file, and
 * automatic signing with a single certificate is turned off. A missing file is tried first and
 * must report no certificates. The real file's certificate is then chosen from the list. The PDF
 * must then carry one valid signature from it, and the process must be marked finished.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class ExternosP12Test extends ConPlataforma {

    @Test
    void conElMetodoP12UnArchivoHechoConKeytoolFirmaElDocumentoMostrado() throws Exception {
        Path datos = Files.createDirectory(dir.resolve("datos"));
        Path pdf = Programa.proceso(datos, "P3", "K3", "12345678;true");
        // keytool de Java 17 cifra el archivo con AES (PBES2), como los .p12 de hoy.
        Path p12 = Programa.p12(dir, "CN=Juan Perez, SERIALNUMBER=DNI12345678", "clave1");
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        // One value per line in this order; the URL uses the platform's port so start-up can reach
        // it.
        Path parametros = Files.writeString(dir.resolve("P3.firmagubuy"), "P3\nK3\nP12\nhttp://127.0.0.1:" + puerto + "/\nEXTERNOS\n");
        Programa programa = Programa.iniciar(true, parametros.toString());
        // Sin firma automática con un solo certificado (opción de configuración del programa).
        programa.esperar("Continuar");
        // Replaced only once Continuar shows, so start-up runs with its own settings and the
        // signing steps below use this one.
        ProcesoHolder.getInstance().setCfgUtil(new ConfigurationUtil(new HashMap<>(Map.of("SIGN_IF_ONLY_ONE_CERTIFICATE_FOUND", "false"))));

        // Un archivo que no existe no tiene certificados.
        programa.continuarYFirmar(dir.resolve("no-existe.p12"), "clave1");
        // The first alert is only acknowledged; the no-certificates message is the second one.
        programa.responder(programa.alerta(10), "OK");
        DialogPane aviso = programa.alerta(10);
        assertEquals("No se encontraron certificados para firmar.", aviso.getContentText());
        programa.responder(aviso, "OK");

        // El único certificado se ofrece en la lista y firma el elegido.
        programa.escribir("#txtFile", p12.toString());
        programa.clic("#btnFirmar");
        ComboBox<?> certificados = programa.esperar("#cboCertificados");
        // The combo box can exist before it is shown, so the test waits for visibility before
        // clicking it.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, certificados::isVisible);
        programa.clic("#cboCertificados").clic("Juan Perez").clic("#btnFirmar");

        programa.esperar("#listFilesSigned");
        // Exactly one signature, verified against the first certificate read back from the same
        // .p12 with its password.
        assertTrue(Programa.firmasValidas(Files.readAllBytes(pdf), 1, Programa.certificados(p12, "clave1").get(0).getCertificate()));
        assertTrue(Files.exists(datos.resolve("P3/finalizado")));
    }
}
