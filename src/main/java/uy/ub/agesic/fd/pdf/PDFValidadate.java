/*
 * Decides whether a file looks like a PDF by reading it as text and searching its first lines for
 * the "%PDF-" marker. Read errors are logged and reported as not a PDF.
 */
package uy.ub.agesic.fd.pdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PDFValidadate {

    private static final Logger logger = Logger.getLogger(PDFValidadate.class.getName());

    /*
        Se verifica que sea un PDF
     */

    public static final boolean isPDF(File file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            int cont = 1;
            boolean isPDF = false;

            while (br.ready()) {
                line = br.readLine();
                if (line.contains("%PDF-")) {
                    isPDF = true;
                    break;
                } else if (cont > 5) {
                    break;
                }
                cont++;
            }

            return isPDF;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "No se pudo constatar que es un archivo PDF o el documento esta dañado", e);
            return false;
        }
    }
}
