/*
 * Signs an XML file in memory. It gets the private key from the certificate's own store, parses
 * the bytes, adds an enveloped signature under the root element and serializes the result into a
 * new SofisFile with the same name, identifier and type. Any failure is rethrown wrapped in
 * SignException.
 */
package uy.ub.agesic.fd.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import uy.ub.agesic.fd.exceptions.SignException;
import uy.ub.agesic.fd.store.SofisCertificate;
import uy.ub.agesic.fd.utils.SofisFile;

/**
 * Firma XML enveloped (XML-DSig) con el certificado en KeyInfo.
 */
public class XMLSignatureImpl {

    public SofisFile signXML(SofisCertificate cert, String pass, SofisFile sofisFile, String userData, HashMap opciones) throws Exception {
        try {
            PrivateKey key = cert.getStore().getPrivateKey(cert, pass);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets the XML-DSig API build, and later find, elements in its
            // namespace.
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(sofisFile.getBytes()));

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // An empty URI references the whole document. The enveloped transform leaves the
            // Signature element out of the digest, since that element is inserted inside the
            // content being signed.
            Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                    Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
            // Inclusive canonicalization with RSA_SHA256 assumes the key is RSA, and a key of
            // another algorithm fails when signing.
            SignedInfo si = fac.newSignedInfo(
                    fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert.getCertificate()))));
            // The signature is appended as the last child of the root element, and KeyInfo carries
            // the signer's certificate, so a verifier needs no separate copy.
            fac.newXMLSignature(si, ki).sign(new DOMSignContext(key, doc.getDocumentElement()));

            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(salida));
            return new SofisFile(sofisFile.getNombre(), sofisFile.getIdentificadorFile(), salida.toByteArray(), sofisFile.getTipo());
        } catch (Exception e) {
            throw new SignException(e);
        }
    }
}
