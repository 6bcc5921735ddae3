package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class SeleccionarDispositivoControllerTest {

    @TempDir
    Path dir;

    @Test
    void cambiarMetodoPideElegirUnoYVuelveAFirmarConElElegido() throws Exception {
        Programa programa = Programa.iniciar(true);
        programa.irAArchivos();
        ProcesoHolder.getInstance().setDirectorySignedFiles(dir + "/");
        programa.agregar(Programa.pdf(dir, "uno.pdf", 1));
        programa.usarSelector("#btnFirmarTodo", "Seleccione la carpeta", null);
        programa.esperar("#btnCambiarMetodo");
        // The method is set directly on the shared ProcesoHolder, so the final check proves that
        // the selection screen changed it rather than leaving the earlier value.
        ProcesoHolder.getInstance().getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);

        programa.clic("#btnCambiarMetodo");
        Label icono = programa.esperar("#cedulaLbIcon");
        assertNotNull(icono.getGraphic());
        programa.clic("#btnNext");
        programa.responder(programa.alerta(10), "OK");

        programa.clic("#rbCedulaIdentidad").clic("#btnNext");
        programa.esperar("#txtPassword");
        assertEquals(MetodoFirmaEnum.CEDULA, ProcesoHolder.getInstance().getProceso().getMetodoFirma());
    }
}
