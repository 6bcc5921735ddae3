package uy.ub.agesic.fd.utils;

import java.io.IOException;

import uy.ub.agesic.fd.application.AppViewer;

public class ShowDocumentSofis {

    /**
     * Errors are shown to the user as an alert and are not rethrown to the caller.
     */
    public static void showDocument(String uri) throws IOException {
        try {
            // Throws NullPointerException if the os.name property is unset.
            if(System.getProperty("os.name").startsWith("Mac OS")) {
                // Se pasa la uri como un único argumento para que no se divida en espacios
                Runtime.getRuntime().exec(new String[] {"open", uri});
            } else {
                // On other systems the document is opened through HostServices of a new AppViewer
                // instance.
                new AppViewer().getHostServices().showDocument(uri);
            }
        } catch (IOException e) {
            System.out.println(e);
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertError("Error", "Ocurrió un error al intentar abrir el documento");
        }
    }
}
