/*
 * Drives a first start of the viewer with no platform listening. The stored consent is cleared and
 * the "Atención" warning is accepted. Each of the three device labels must show one of the three
 * known states. Ticking the clause and closing must store both statistics preferences and leave no
 * showing window that holds the clause checkbox.
 */
package uy.ub.agesic.fd.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.Programa;

class AppViewerTest {

    @Test
    void arrancaConLosTresEstadosYElConsentimientoGuardaSusDosPreferencias() throws Exception {
        // The test expects the clause window on this start, so the stored consent is removed
        // before starting.
        Programa.PREFS.remove("AUTORIZO_ENVIO_ESTADISTICAS");
        Programa programa = Programa.iniciar(false);
        // Sin plataforma que responda, avisa del proxy y sigue.
        assertTrue(programa.aceptarAlerta("Atención", 60));

        for (String estado : new String[]{"#lblEstadoCedula", "#lblEstadoAbitab", "#lblEstadoCorreo"}) {
            Text texto = programa.esperar(estado);
            assertTrue(Set.of("No disponible", "Desconectado", "Conectado").contains(texto.getText()), texto.getText());
        }

        programa.esperar("#cbAceptoClausula");
        programa.clic("#cbAceptoClausula");
        programa.clic("#btnCerrar");

        assertEquals("true", Programa.PREFS.get("YA_INGRESO_RESPUESTA_ESTADISTICAS", ""));
        // The default is true, so this passes only when false was actually written, not when the
        // key is absent.
        assertFalse(Programa.PREFS.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", true));
        assertTrue(programa.ventanas(s -> s.isShowing() && s.getScene().lookup("#cbAceptoClausula") != null).isEmpty());
    }
}
