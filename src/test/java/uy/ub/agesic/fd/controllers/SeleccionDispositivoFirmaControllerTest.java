/*
 * Toggles the token's connection and presses btnActualizar after each change. Each refresh must
 * switch the cédula status text between Conectado and No disponible.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.Programa;

class SeleccionDispositivoFirmaControllerTest {

    /**
     * Reconnects the token even when an assertion fails midway, since the test leaves it
     * disconnected at one point.
     */
    @AfterEach
    void reconectar() throws Exception {
        Programa.conectarToken(true);
    }

    @Test
    void elEstadoDeLaCedulaSigueAlTokenCadaVezQueSeActualiza() throws Exception {
        Programa.conectarToken(true);
        Programa programa = Programa.iniciar(true);
        programa.aceptarAlerta("Atención", 60);
        Text cedula = programa.esperar("#lblEstadoCedula");
        assertEquals("Conectado", cedula.getText());

        Programa.conectarToken(false);
        programa.clic("#btnActualizar");
        assertEquals("No disponible", cedula.getText());

        Programa.conectarToken(true);
        programa.clic("#btnActualizar");
        assertEquals("Conectado", cedula.getText());
    }
}
