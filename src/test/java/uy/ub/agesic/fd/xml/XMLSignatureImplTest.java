package uy.ub.agesic.fd.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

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

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(firmado.getBytes()));
        NodeList firmas = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, firmas.getLength());
        assertEquals("factura", firmas.item(0).getParentNode().getNodeName());
        DOMValidateContext contexto = new DOMValidateContext(cert.getCertificate().getPublicKey(), firmas.item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
        assertTrue(new String(firmado.getBytes(), StandardCharsets.UTF_8).contains("<total>100</total>"));
    }
}
