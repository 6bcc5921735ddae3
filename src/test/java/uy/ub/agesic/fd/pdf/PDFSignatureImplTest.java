/*
 * Signs a three-page PDF twice with a certificate from a generated PKCS#12 file. The first
 * signature is visible on a chosen page; the second is applied to the signed result with no
 * visible box. The test checks that name and identifier are kept, where the box sits, and that
 * both signatures verify.
 */
package uy.ub.agesic.fd.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

class PDFSignatureImplTest {

    @TempDir
    static Path dir;
    static SofisCertificate cert;

    @BeforeAll
    static void certificado() throws Exception {
        cert = Programa.certificados(Programa.p12(dir, "CN=Ana Perez, SERIALNUMBER=DNI12345678, C=UY", "secreto"), "secreto").get(0);
    }

    @Test
    void firmaVisibleEnLaPaginaPedidaYUnaSegundaFirmaDejaValidaLaPrimera() throws Exception {
        SofisFile pdf = new SofisFile("contrato.pdf", "id-1", Files.readAllBytes(Programa.pdf(dir, "contrato.pdf", 3)), "pdf");
        PDFSignatureImpl firmador = new PDFSignatureImpl("P12");

        SofisFile firmado = firmador.signPDF(cert, "secreto", pdf, "USER_DATA", null, new UbicacionFirma(1, 50, 60, 150, 40));
        assertEquals("contrato.pdf", firmado.getNombre());
        assertEquals("id-1", firmado.getIdentificadorFile());
        AcroFields campos = new PdfReader(firmado.getBytes()).getAcroFields();
        String primera = campos.getSignatureNames().get(0);
        AcroFields.FieldPosition posicion = campos.getFieldPositions(primera).get(0);
        // UbicacionFirma's page 1 is zero-based, so the field lands on page 2 in iText's one-based
        // numbering.
        assertEquals(2, posicion.page);
        assertEquals(50, posicion.position.getLeft(), 0.5);
        // Left is x 50, and top 100 is y 60 plus height 40. The y value is therefore the box's
        // lower edge, measured from the bottom of the page.
        assertEquals(100, posicion.position.getTop(), 0.5);

        SofisFile dosVeces = firmador.signPDF(cert, "secreto", firmado, "USER_DATA", null, new UbicacionFirma(2, 0, 0, 0, 0));
        assertTrue(Programa.firmasValidas(dosVeces.getBytes(), 2, cert.getCertificate()));
        campos = new PdfReader(dosVeces.getBytes()).getAcroFields();
        List<String> firmas = campos.getSignatureNames();
        // La segunda es invisible: su recuadro no tiene tamaño.
        assertEquals(0, campos.getFieldPositions(firmas.get(1)).get(0).position.getWidth(), 0.01);
    }
}
