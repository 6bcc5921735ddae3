package uy.ub.agesic.fd;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base de las pruebas con la plataforma de stubs/server: su carpeta temporal y la plataforma
 * arrancada, que se detiene al terminar cada prueba.
 */
public abstract class ConPlataforma {

    @TempDir
    protected Path dir;
    /**
     * Subclasses set this when they start the platform. If it stays null, teardown does nothing.
     */
    protected Process plataforma;

    @AfterEach
    protected void detener() throws Exception {
        if (plataforma != null) {
            Programa.detener(plataforma);
        }
    }
}
