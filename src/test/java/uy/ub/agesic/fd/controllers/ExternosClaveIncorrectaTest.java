/*
 * Stores process P1 with key K1 and a platform, then starts with parameters carrying key OTRA
 * instead. It expects the start-up error alert and no Continuar button.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;

class ExternosClaveIncorrectaTest extends ConPlataforma {

    @Test
    void conOtraClaveElProgramaTerminaEnSuErrorDeInicio() throws Exception {
        Path datos = Files.createDirectory(dir.resolve("datos"));
        Programa.proceso(datos, "P1", "K1", "12345678;true");
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        // Only the key differs from the stored process; the process id and port match the running
        // platform.
        Programa programa = Programa.iniciar(true, Programa.parametros(dir, "P1", "OTRA", puerto).toString());

        // Al cerrar esta alerta no queda ventana y el programa termina.
        DialogPane error = programa.alerta(60);
        assertEquals("Error al iniciar la aplicación", error.getHeaderText());
        assertFalse(programa.lookup("Continuar").tryQuery().isPresent());
    }
}
