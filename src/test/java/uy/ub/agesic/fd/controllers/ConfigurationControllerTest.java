/*
 * Walks the proxy configuration window twice. Accepting stores host, port, user, a password not
 * readable as typed and the statistics consent in PREFS. Reopening shows the stored values, with
 * the password readable again. Edits followed by cancel leave the stored host and consent
 * unchanged and close the window.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.Programa;

class ConfigurationControllerTest {

    @Test
    void aceptarGuardaLaConfiguracionYCancelarLaDescarta() throws Exception {
        // Consent starts false, so ticking the box must turn the stored value true.
        Programa.PREFS.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false);
        Programa programa = Programa.iniciar(true);
        // Unlike the first test, the result of dismissing the warning is not asserted; the test
        // only needs it out of the way before the proxy button.
        programa.aceptarAlerta("Atención", 60);
        programa.esperar("#btnProxy");

        programa.clic("#btnProxy");
        programa.esperar("#txfHost");
        programa.escribir("#txfHost", "proxy.local");
        assertEquals("proxy.local", programa.lookup("#txfHost").queryTextInputControl().getText());
        // The port field keeps only digits: typing 31a28 yields 3128, as asserted next.
        programa.escribir("#txfPort", "31a28");
        TextField puerto = programa.lookup("#txfPort").query();
        assertEquals("3128", puerto.getText());
        programa.escribir("#txfUser", "ana");
        programa.escribir("#txfPass", "clave");
        programa.clic("#cbxAutorizoEnvioEstadisticas");
        assertTrue(programa.lookup("#cbxAutorizoEnvioEstadisticas").queryAs(javafx.scene.control.CheckBox.class).isSelected());
        programa.clic("#btnAceptar");

        assertEquals("proxy.local", Programa.PREFS.get("HOST", ""));
        assertEquals("3128", Programa.PREFS.get("PORT", ""));
        assertEquals("ana", Programa.PREFS.get("USER", ""));
        // La contraseña no queda legible en las preferencias, y la pantalla la vuelve a mostrar.
        assertFalse(Programa.PREFS.get("PASS", "").contains("clave"), Programa.PREFS.get("PASS", ""));
        assertTrue(Programa.PREFS.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false));

        programa.clic("#btnProxy");
        programa.esperar("#txfHost");
        assertEquals("proxy.local", programa.lookup("#txfHost").queryTextInputControl().getText());
        assertEquals("clave", programa.lookup("#txfPass").queryTextInputControl().getText());
        programa.escribir("#txfHost", "otro.local");
        // Ticking again would turn consent off; cancel must discard this too, as checked below.
        programa.clic("#cbxAutorizoEnvioEstadisticas");
        programa.clic("#btnCancelar");

        assertEquals("proxy.local", Programa.PREFS.get("HOST", ""));
        assertTrue(Programa.PREFS.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false));
        // Passes when the field is gone or its window is no longer showing.
        assertFalse(programa.lookup("#txfHost").tryQuery().map(n -> n.getScene().getWindow().isShowing()).orElse(false));
        // Que el proxy guardado no afecte a otras pruebas.
        Programa.PREFS.remove("HOST");
        Programa.PREFS.remove("PORT");
    }
}
