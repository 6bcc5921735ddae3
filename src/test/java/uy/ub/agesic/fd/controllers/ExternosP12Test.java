package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.ConPlataforma;
import uy.ub.agesic.fd.Programa;

class ExternosP12Test extends ConPlataforma {

    @Test
    void conElMetodoP12UnArchivoHechoConKeytoolFirmaElDocumentoMostrado() throws Exception {
        Path datos = Files.createDirectory(dir.resolve("datos"));
        Path pdf = Programa.proceso(datos, "P3", "K3", "12345678;true");
        // keytool de Java 17 cifra el archivo con AES (PBES2), como los .p12 de hoy.
        Path p12 = Programa.p12(dir, "CN=Juan Perez, SERIALNUMBER=DNI12345678", "clave1");
        int puerto = Programa.puertoLibre();
        plataforma = Programa.plataforma(datos, puerto, "1.0.0");
        Path parametros = Files.writeString(dir.resolve("P3.firmagubuy"), "P3\nK3\nP12\nhttp://127.0.0.1:" + puerto + "/\nEXTERNOS\n");
        Programa programa = Programa.iniciar(true, parametros.toString());

        programa.continuarYFirmar(p12, "clave1");

        programa.esperar("#listFilesSigned");
        assertTrue(Programa.firmasValidas(Files.readAllBytes(pdf), 1, Programa.certificados(p12, "clave1").get(0).getCertificate()));
        assertTrue(Files.exists(datos.resolve("P3/finalizado")));
    }
}
