/*
 * Extracts a document number from a certificate subject name by keeping only the digits of its
 * SERIALNUMBER attribute.
 */
package uy.ub.agesic.fd.utils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SignUtils {

    private static final Logger logger = Logger.getLogger(SignUtils.class.getName());

    /**
     * Returns an empty string when no part starts with SERIALNUMBER, and only the first such part
     * is read; e.g. "SERIALNUMBER=DNI99999999" yields "99999999" because the letters are dropped.
     * A null subjectDN throws NullPointerException at split.
     */
    public static String obtenerNroDocumento(String subjectDN)  {
           String nroDocumento = "";
           List<String> lista = Arrays.stream(subjectDN.split(","))
                            .filter(o -> o.trim().startsWith("SERIALNUMBER"))
                            .collect(Collectors.toList());
           if(lista != null && !lista.isEmpty()) {
              char[] cadena = lista.get(0).toCharArray();
              for (int i = 0; i < cadena.length; i++) {
                  if (Character.isDigit(cadena[i])) {
                      nroDocumento += cadena[i];
                  }
              }
          }
          return nroDocumento;
    }

    /**
     * Runs the extraction on a sample subject and logs the digits found.
     */
    public static void main(String[] args) {
        String sn = "CN=***TEST*** NOMBRES ***TEST*** APELLIDOI ***TEST*** APELLIDOII ***TEST***, SERIALNUMBER=DNI99999999, C=UY";
        logger.info(obtenerNroDocumento(sn));
    }
}
