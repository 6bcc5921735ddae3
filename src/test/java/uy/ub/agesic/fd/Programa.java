package uy.ub.agesic.fd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import uy.ub.agesic.fd.application.AppViewer;

/**
 * Arranca el programa por su main, como lo hace el usuario, y ayuda a manejar sus ventanas.
 */
public class Programa extends FxRobot {

    /**
     * Shared with the program under test. Values stay in the user's preferences between runs.
     */
    public static final Preferences PREFS = Preferences.userRoot().node("PREFERENCES");

    /**
     * Carpeta de la prueba (ver java.io.tmpdir en pom.xml): allí escribe el programa sus .cfg.
     */
    public static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));

    static {
        // ICEpdf pregunta por su carpeta la primera vez; se crea antes de arrancar.
        new File(System.getProperty("user.home"), ".icesoft/icepdf-viewer").mkdirs();
        // Makes sure the temporary folder exists before the program writes its .cfg files there.
        TMP.toFile().mkdirs();
    }

    /**
     * Arranca AppViewer.main en otro hilo; el consentimiento se da por respondido salvo que se pida.
     */
    public static Programa iniciar(boolean consentimientoRespondido, String... args) throws Exception {
        // true marks the statistics consent as already answered, so its dialog does not appear.
        if (consentimientoRespondido) {
            PREFS.put("YA_INGRESO_RESPUESTA_ESTADISTICAS", "true");
        } else {
            PREFS.remove("YA_INGRESO_RESPUESTA_ESTADISTICAS");
        }
        // Flushed before start so the program sees the value at startup.
        PREFS.flush();
        Thread hilo = new Thread(() -> {
            try {
                AppViewer.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Daemon so that a program whose main never returns does not keep the test JVM alive.
        hilo.setDaemon(true);
        hilo.start();
        return new Programa();
    }

    /**
     * Espera hasta que una ventana visible contenga un nodo con ese selector.
     */
    public <T extends Node> T esperar(String selector) throws Exception {
        // Waits up to 60 s. The 500 ms pause lets the window finish showing before the node is
        // returned.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> lookup(selector).tryQuery().isPresent());
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        return lookup(selector).query();
    }

    /**
     * Cierra con "Aceptar" la alerta que diga ese texto (si aparece antes del tiempo dado).
     */
    public boolean aceptarAlerta(String texto, int segundos) throws Exception {
        try {
            // Needs both the text and an OK button. A timeout returns false instead of throwing.
            WaitForAsyncUtils.waitFor(segundos, TimeUnit.SECONDS, () -> lookup(texto).tryQuery().isPresent() && lookup("OK").tryQuery().isPresent());
        } catch (Exception e) {
            return false;
        }
        clic("OK");
        return true;
    }

    /**
     * Pulsa el nodo visible con ese selector; se busca en el hilo de JavaFX, que es el que cambia
     * las ventanas.
     */
    public Programa clic(String selector) throws Exception {
        Node nodo = WaitForAsyncUtils.asyncFx(() -> ultimo(selector)).get();
        clickOn(nodo);
        WaitForAsyncUtils.waitForFxEvents();
        return this;
    }

    /**
     * El nodo visible con ese selector en la ventana abierta más recientemente (un mismo id puede
     * estar en la pantalla de abajo).
     */
    private Node ultimo(String selector) {
        List<Window> ventanas = Window.getWindows();
        // Among the visible matches, the one in the window latest in Window.getWindows() wins.
        return lookup(selector).match((Node n) -> n.isVisible()).<Node>queryAll().stream()
                .max(java.util.Comparator.comparingInt((Node n) -> ventanas.indexOf(n.getScene().getWindow()))).orElseThrow();
    }

    /**
     * El diálogo de alerta visible (espera a que aparezca).
     */
    public DialogPane alerta(int segundos) throws Exception {
        WaitForAsyncUtils.waitFor(segundos, TimeUnit.SECONDS, () -> alertaVisible() != null);
        WaitForAsyncUtils.waitForFxEvents();
        return alertaVisible();
    }

    private DialogPane alertaVisible() {
        return lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .filter(d -> d.getScene() != null && d.getScene().getWindow().isShowing()).findFirst().orElse(null);
    }

    /**
     * Pulsa el botón de la alerta con ese texto.
     */
    public void responder(DialogPane alerta, String boton) {
        // Throws if no button has exactly that text.
        clickOn(from(alerta).lookup((Button b) -> boton.equals(b.getText())).queryButton());
        WaitForAsyncUtils.waitForFxEvents();
        // Sin gestor de ventanas (Xvfb), al cerrarse la alerta su dueña queda encima del último
        // diálogo abierto; se lo vuelve a poner delante, como lo mantiene un escritorio.
        interact(() -> ventanas(Stage::isShowing).stream().reduce((a, b) -> b).ifPresent(Stage::toFront));
    }

    /**
     * Pulsa un botón que abre un selector nativo (GTK) y, con el selector de ese título enfocado,
     * escribe la ruta y Enter como un usuario; sin ruta lo cancela con Escape. Una carpeta (ruta
     * terminada en /) se abre y se eligen todos sus archivos, en el orden en que los lista.
     */
    public void usarSelector(String boton, String titulo, String ruta) throws Exception {
        Node nodo = WaitForAsyncUtils.asyncFx(() -> ultimo(boton)).get();
        // The native dialog blocks the click until it closes, so the click runs on its own thread.
        Thread click = new Thread(() -> clickOn(nodo));
        click.start();
        String ventana = "";
        // Polls up to 40 times every 500 ms, about 20 s, and keeps only the first window id found.
        for (int i = 0; i < 40 && ventana.isBlank(); i++) {
            Thread.sleep(500);
            ventana = xdotool("search", "--onlyvisible", "--name", titulo).split("\\n")[0];
        }
        xdotool("windowfocus", "--sync", ventana);
        if (ruta == null) {
            xdotool("key", "Escape");
        } else {
            // ctrl+l opens the location field, and ctrl+a then replaces any prefilled text.
            xdotool("key", "ctrl+l");
            xdotool("key", "ctrl+a");
            xdotool("type", "--delay", "20", ruta);
            Thread.sleep(300);
            xdotool("key", "Return");
            if (ruta.endsWith("/")) {
                Thread.sleep(1000);
                // Once the folder is open, ctrl+a selects all its files and Return confirms them.
                xdotool("key", "ctrl+a", "Return");
            }
        }
        // Waits at most 15 s for the click thread to finish.
        click.join(15000);
        Thread.sleep(1000);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /**
     * Escribe en el campo como un usuario: lo selecciona y teclea (reemplaza su texto).
     */
    public void escribir(String campo, String texto) throws Exception {
        // Sin gestor de ventanas el teclado va a la ventana enfocada: se enfoca la del campo.
        Node nodo = WaitForAsyncUtils.asyncFx(() -> ultimo(campo)).get();
        interact(() -> nodo.getScene().getWindow().requestFocus());
        Thread.sleep(300);
        clic(campo);
        // Focuses the focused window synchronously so that the following keys reach it.
        xdotool("windowfocus", "--sync", xdotool("getwindowfocus"));
        // Clears the field's current text before typing.
        xdotool("key", "ctrl+a", "BackSpace");
        xdotool("type", "--delay", "20", texto);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static String xdotool(String... args) throws Exception {
        List<String> comando = new java.util.ArrayList<>(List.of("xdotool"));
        comando.addAll(List.of(args));
        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        // stdout and stderr are merged and trimmed. The output is read fully before waitFor so the
        // process cannot block on a full pipe.
        String salida = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return salida;
    }

    /**
     * Desde el arranque: sin plataforma acepta el aviso del proxy, elige la cédula y llega a la
     * pantalla de archivos.
     */
    public void irAArchivos() throws Exception {
        // The proxy notice appears only without a platform. 60 s allows for startup.
        aceptarAlerta("Atención", 60);
        esperar("#rbCedulaIdentidad");
        clic("#rbCedulaIdentidad");
        clic("#btnAceptar");
        esperar("#tableFiles");
    }

    /**
     * Agrega los archivos con el botón de búsqueda y el selector nativo.
     */
    public void agregar(Path... archivos) throws Exception {
        for (Path archivo : archivos) {
            usarSelector("#btnBuscarArchivos", "Documentos PDF y XML", archivo.toString());
        }
    }

    /**
     * En el visor de un proceso: continúa (acepta seguir con documentos sin recuadro, que se
     * firman invisibles) y firma con el PIN.
     */
    public void continuarYFirmar(String pin) throws Exception {
        continuarYFirmar(null, pin);
    }

    /**
     * Igual, con el método P12: escribe antes la ruta del archivo (null para un token).
     */
    public void continuarYFirmar(Path p12, String pin) throws Exception {
        esperar("Continuar");
        Thread.sleep(3000);
        clic("Continuar");
        // The alert asks whether to go on with documents that have no box; "Sí" signs them
        // invisibly.
        responder(alerta(10), "Sí");
        esperar("#txtPassword");
        if (p12 != null) {
            escribir("#txtFile", p12.toString());
        }
        escribir("#txtPassword", pin);
        clic("#btnFirmar");
    }

    public List<Stage> ventanas(Predicate<Stage> filtro) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                .filter(filtro).collect(Collectors.toList());
    }

    /**
     * Un directorio temporal con un PDF de las páginas dadas.
     */
    public static Path pdf(Path dir, String nombre, int paginas) throws Exception {
        com.itextpdf.text.Document doc = new com.itextpdf.text.Document();
        Path archivo = dir.resolve(nombre);
        com.itextpdf.text.pdf.PdfWriter.getInstance(doc, Files.newOutputStream(archivo));
        doc.open();
        for (int i = 1; i <= paginas; i++) {
            doc.newPage();
            doc.add(new com.itextpdf.text.Paragraph("Página " + i));
        }
        doc.close();
        return archivo;
    }

    /**
     * Un archivo PKCS#12 con un par de claves RSA y su certificado, hecho con keytool.
     */
    public static Path p12(Path dir, String dn, String clave) throws Exception {
        Path archivo = dir.resolve("firmante.p12");
        // Uses keytool from the running JDK to make a 2048-bit RSA key valid for 30 days. Store
        // and key share one password.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-alias", "firmante",
                "-dname", dn, "-storetype", "PKCS12", "-keystore", archivo.toString(),
                "-storepass", clave, "-keypass", clave).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool");
        }
        return archivo;
    }

    /**
     * Los certificados del archivo PKCS#12, leídos como los lee la aplicación.
     */
    public static List<uy.ub.agesic.fd.store.SofisCertificate> certificados(Path p12, String clave) throws Exception {
        uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl store = new uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl(
                uy.ub.agesic.fd.store.pkcs11.PKCS11CertStoreImpl.PKCS11CertStoreType.FILE, null, null);
        store.setPassword(clave);
        store.setPath(p12.toString());
        return store.getSignCertificateFromStore("");
    }

    /**
     * Carpeta del token de prueba (stubs/token/prepare.sh), tomada de SOFTHSM2_CONF.
     */
    public static Path token() {
        return Path.of(System.getenv("SOFTHSM2_CONF")).getParent();
    }

    /**
     * El enlace al driver de la cédula que pone stubs/token/prepare.sh.
     */
    public static final Path DRIVER_CEDULA = Path.of("/usr/lib/ClassicClient/libgclib.so");

    public static void conectarToken(boolean conectado) throws Exception {
        // Removing the link simulates an unplugged reader, and conectado points it at SoftHSM.
        // This needs write access to /usr/lib.
        Files.deleteIfExists(DRIVER_CEDULA);
        if (conectado) {
            Files.createSymbolicLink(DRIVER_CEDULA, Path.of("/usr/lib/softhsm/libsofthsm2.so"));
        }
    }

    /**
     * Desde la pantalla de archivos: agrega los archivos, firma todo en la carpeta dada (la que ya
     * tiene el programa, cancelando el selector) y escribe el PIN.
     */
    public void firmarTodo(Path carpeta, String pin, Path... archivos) throws Exception {
        agregar(archivos);
        // The folder is set directly, so cancelling the native chooser keeps it. A trailing slash
        // is appended.
        uy.ub.agesic.fd.holder.ProcesoHolder.getInstance().setDirectorySignedFiles(carpeta + "/");
        usarSelector("#btnFirmarTodo", "Seleccione la carpeta", null);
        esperar("#txtPassword");
        escribir("#txtPassword", pin);
        clic("#btnFirmar");
    }

    /**
     * True cuando el PDF tiene exactamente esas firmas y cada una verifica con ese certificado.
     */
    public static boolean firmasValidas(byte[] pdf, int cantidad, java.security.cert.X509Certificate cert) throws Exception {
        // iText verification needs the BouncyCastle provider, and adding it again is a no-op.
        java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        com.itextpdf.text.pdf.AcroFields campos = new com.itextpdf.text.pdf.PdfReader(pdf).getAcroFields();
        // The count must match, and then each signature must verify and carry cert as its signing
        // certificate.
        boolean validas = campos.getSignatureNames().size() == cantidad;
        for (String firma : campos.getSignatureNames()) {
            com.itextpdf.text.pdf.security.PdfPKCS7 pkcs7 = campos.verifySignature(firma);
            validas &= pkcs7.verify() && cert.equals(pkcs7.getSigningCertificate());
        }
        return validas;
    }

    /**
     * True cuando el XML tiene una firma envuelta que valida con esa clave pública.
     */
    public static boolean xmlValido(byte[] xml, java.security.PublicKey clave) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        org.w3c.dom.NodeList firmas = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml))
                .getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
        javax.xml.crypto.dsig.dom.DOMValidateContext contexto = new javax.xml.crypto.dsig.dom.DOMValidateContext(clave, firmas.item(0));
        // Requires exactly one Signature, directly under the root element, where enveloped signing
        // puts it.
        return firmas.getLength() == 1 && firmas.item(0).getParentNode() == firmas.item(0).getOwnerDocument().getDocumentElement()
                && javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
    }

    /**
     * El certificado del token de prueba con ese id (01 o 02).
     */
    public static java.security.cert.X509Certificate certificadoToken(String id) throws Exception {
        try (java.io.InputStream is = Files.newInputStream(token().resolve("cert" + id + ".pem"))) {
            return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
    }

    public static int puertoLibre() throws Exception {
        // Port 0 asks the OS for any free loopback port, which is released again on close.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /**
     * Arranca la plataforma de stubs/server con esos datos y versión, y espera a que escuche.
     */
    public static Process plataforma(Path datos, int puerto, String version) throws Exception {
        // Runs the stub as a single-file source program. Output goes to plataforma-<port>.log
        // beside the data folder.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/PlataformaFirma.java", datos.toString(), String.valueOf(puerto), version)
                .redirectErrorStream(true).redirectOutput(datos.resolveSibling("plataforma-" + puerto + ".log").toFile()).start();
        // Up to 120 connection attempts 250 ms apart, about 30 s, before giving up.
        for (int i = 0; i < 120; i++) {
            try (java.net.Socket s = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), puerto)) {
                return p;
            } catch (java.io.IOException e) {
                Thread.sleep(250);
            }
        }
        throw new IllegalStateException("la plataforma no arrancó");
    }

    public static void detener(Process plataforma) throws Exception {
        // waitFor after destroy so the process has exited before the next test starts.
        plataforma.destroy();
        plataforma.waitFor();
    }

    /**
     * Un proceso de la plataforma: su clave, sus firmantes ("documento;validar") y un PDF.
     */
    public static Path proceso(Path datos, String id, String clave, String... firmantes) throws Exception {
        Path proceso = Files.createDirectories(datos.resolve(id));
        // One folder per process id, holding clave, firmantes with one "document;validate" pair
        // per line, and contrato.pdf.
        Files.writeString(proceso.resolve("clave"), clave);
        Files.writeString(proceso.resolve("firmantes"), String.join("\n", firmantes));
        return pdf(proceso, "contrato.pdf", 1);
    }

    /**
     * El archivo de parámetros que descarga el usuario de la plataforma.
     */
    public static Path parametros(Path dir, String id, String clave, int puerto) throws Exception {
        return Files.writeString(dir.resolve(id + ".firmagubuy"),
                id + "\n" + clave + "\nCEDULA\nhttp://127.0.0.1:" + puerto + "/\nEXTERNOS\n");
    }
}
