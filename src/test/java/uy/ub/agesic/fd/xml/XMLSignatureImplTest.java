/*
 * Signs a small XML document with a certificate from a generated PKCS#12 file and checks that the
 * signature verifies with that certificate's public key.
 */
package uy.ub.agesic.fd.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

class XMLSignatureImplTest {

    @TempDir
    Path dir;

    @Test
    void laFirmaEnvueltaValidaConElCertificado() throws Exception {
        SofisCertificate cert = Programa.certificados(Programa.p12(dir, "CN=Ana Perez, SERIALNUMBER=DNI12345678, C=UY", "secreto"), "secreto").get(0);
        byte[] xml = "<factura><total>100</total></factura>".getBytes(StandardCharsets.UTF_8);

        SofisFile firmado = new XMLSignatureImpl().signXML(cert, "secreto", new SofisFile("factura.xml", "x", xml, "xml"), "USER_DATA", null);

        assertTrue(Programa.xmlValido(firmado.getBytes(), cert.getCertificate().getPublicKey()));
        // The original element must still be in the output, since an enveloped signature is added
        // inside the document instead of replacing its content.
        assertTrue(new String(firmado.getBytes(), StandardCharsets.UTF_8).contains("<total>100</total>"));
    }
}
