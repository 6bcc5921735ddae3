package uy.ub.agesic.fd.pdf;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;

import uy.ub.agesic.fd.dto.UbicacionFirma;
import uy.ub.agesic.fd.exceptions.SignException;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * Firma PDF (CMS detached, PAdES básico) agregada al final del documento, de modo que las firmas
 * anteriores siguen siendo válidas.
 */
public class PDFSignatureImpl {

    /**
     * Método de firma con el que se obtuvo el certificado (CEDULA, P12, ...).
     */
    private final String typeProvider;

    public PDFSignatureImpl(String typeProvider) {
        this.typeProvider = typeProvider;
    }

    /**
     * Firma visible en la página (desde 0) y el recuadro de la ubicación cuando su ancho y alto
     * son mayores que cero; invisible en otro caso.
     */
    public SofisFile signPDF(SofisCertificate cert, String pass, SofisFile sofisFile, String userData,
            HashMap opciones, UbicacionFirma ubicacion) throws Exception {
        try {
            PrivateKey key = cert.getStore().getPrivateKey(cert, pass);
            PdfReader reader = new PdfReader(sofisFile.getBytes());
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            // '\0' keeps the PDF version. A null temp file means the document is built in memory.
            // true appends the signature as an incremental update, which keeps earlier signatures
            // valid.
            PdfStamper stamper = PdfStamper.createSignature(reader, salida, '\0', null, true);
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
            // Both must be positive; otherwise the signature has no appearance on any page.
            if (ubicacion.getWidth() > 0 && ubicacion.getHeight() > 0) {
                // iText takes the lower-left and upper-right corners. For example, posX 50 with
                // width 200 spans x from 50 to 250.
                appearance.setVisibleSignature(new Rectangle(ubicacion.getPosX(), ubicacion.getPosY(),
                        ubicacion.getPosX() + ubicacion.getWidth(), ubicacion.getPosY() + ubicacion.getHeight()),
                        ubicacion.getPagina() + 1, null);
            }
            // Estimated size 0 lets iText choose the reserved space. No CRL, OCSP or timestamp is
            // embedded.
            MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
                    new PrivateKeySignature(key, DigestAlgorithms.SHA256, null),
                    new Certificate[]{cert.getCertificate()}, null, null, null, 0, MakeSignature.CryptoStandard.CMS);
            // Name, identifier and type are carried over; only the bytes change.
            return new SofisFile(sofisFile.getNombre(), sofisFile.getIdentificadorFile(), salida.toByteArray(), sofisFile.getTipo());
        } catch (Exception e) {
            throw new SignException(e);
        }
    }
}
