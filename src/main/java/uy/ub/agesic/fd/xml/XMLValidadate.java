/*
 * Tells whether a file parses as XML with a default DOM parser, answering false instead of
 * throwing.
 */
package uy.ub.agesic.fd.xml;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLValidadate {

    private static final Logger logger = Logger.getLogger(XMLValidadate.class.getName());

    /*
        Se verifica que sea un XML bien formado
     */
    public static final boolean isXML(File file) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            return true;
        } catch (Exception e) {
            // Any exception, including an unreadable file, lands here; only the file name is
            // logged, at INFO.
            logger.log(Level.INFO, "El archivo no es un XML bien formado: {0}", file.getName());
            return false;
        }
    }
}
