// Stand-in for the signing platform: the REST API under api/v1/aplicativo/ that ClienteRest calls
// (processes, their files, signed file upload, finishing a process, version check, statistics).
// Its data is a folder with one folder per process identifier, holding:
//   clave       the process's security key (sent in the Authorization header)
//   firmantes   one expected signer a line: "documentNumber;true|false" (true: the number is checked)
//   *.pdf       the files to sign (each upload replaces the file with its signed bytes)
// It writes "finalizado" in a process folder when the process is finished, and appends every
// statistics record it receives to estadisticas.log in the data folder.
// Run: java stubs/server/PlataformaFirma.java DATA_FOLDER PORT [CURRENT_VERSION]  (loopback only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlataformaFirma {

    private static final String BASE = "/api/v1/aplicativo/";

    private static Path datos;
    private static String version;
    private static String descargas;

    public static void main(String[] args) throws IOException {
        datos = Path.of(args[0]);
        int puerto = Integer.parseInt(args[1]);
        version = args.length > 2 ? args[2] : "1.0.0";
        descargas = "http://127.0.0.1:" + puerto + "/descargas/";
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext(BASE, PlataformaFirma::atender);
        servidor.start();
        System.out.println("Plataforma de firma en http://127.0.0.1:" + puerto + "/ (versión " + version + ")");
    }

    private static void atender(HttpExchange ex) throws IOException {
        try {
            List<String> ruta = Stream.of(ex.getRequestURI().getPath().substring(BASE.length()).split("/"))
                    .filter(p -> !p.isEmpty()).collect(Collectors.toList());
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            String clave = ex.getRequestHeaders().getFirst("Authorization");
            if (ruta.size() == 2 && ruta.get(0).equals("version")) {
                responder(ex, 200, "text/plain", version(ruta.get(1)));
            } else if (post && ruta.equals(List.of("estadisticas"))) {
                Files.writeString(datos.resolve("estadisticas.log"), new String(cuerpo, StandardCharsets.UTF_8) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                responder(ex, 200, "application/json", "{}");
            } else if (post && ruta.equals(List.of("finalizar"))) {
                String json = new String(cuerpo, StandardCharsets.UTF_8);
                Path proceso = proceso(campo(json, "identificador"));
                if (proceso == null || !leer(proceso.resolve("clave")).equals(campo(json, "claveSeguridad"))) {
                    responder(ex, 403, "application/json", "{}");
                } else {
                    Files.writeString(proceso.resolve("finalizado"), json);
                    responder(ex, 200, "application/json", "{}");
                }
            } else if (ruta.size() == 2 && ruta.get(0).equals("archivo")) {
                String id = ruta.get(1);
                Path proceso = proceso(id.substring(0, Math.max(0, id.lastIndexOf('_'))));
                Path archivo = proceso == null ? null : archivo(proceso, id);
                if (archivo == null) {
                    responder(ex, 404, "application/json", "{}");
                } else if (!leer(proceso.resolve("clave")).equals(clave)) {
                    responder(ex, 403, "application/json", "{}");
                } else if (!post) {
                    responder(ex, 200, "application/octet-stream", Files.readAllBytes(archivo));
                } else if (new String(cuerpo, 0, Math.min(5, cuerpo.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                    Files.write(archivo, cuerpo);
                    responder(ex, 200, "application/json", "{\"mensaje\":\"ok\",\"mensajeError\":null}");
                } else {
                    responder(ex, 400, "application/json", "{\"mensaje\":null,\"mensajeError\":\"ERROR_ARCHIVO_VACIO\"}");
                }
            } else if (ruta.size() == 1 && !post) {
                Path proceso = proceso(ruta.get(0));
                if (proceso == null) {
                    responder(ex, 404, "application/json", "{}");
                } else if (!leer(proceso.resolve("clave")).equals(clave)) {
                    responder(ex, 403, "application/json", "{}");
                } else {
                    responder(ex, 200, "application/json", procesoJson(proceso));
                }
            } else {
                responder(ex, 404, "application/json", "{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            responder(ex, 500, "text/plain", "ERROR_GENERAL");
        }
    }

    /**
     * "ok" for the current version, the download base URL for an older one, a refusal otherwise.
     */
    private static String version(String pedida) {
        if (pedida.equals(version)) {
            return "ok";
        }
        try {
            return comparar(pedida, version) < 0 ? descargas : "Versión no habilitada: " + pedida;
        } catch (NumberFormatException e) {
            return "Versión no habilitada: " + pedida;
        }
    }

    private static int comparar(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int dif = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (dif != 0) {
                return dif;
            }
        }
        return 0;
    }

    private static Path proceso(String id) {
        if (id == null || id.isEmpty() || id.contains("..") || id.contains("/")) {
            return null;
        }
        Path proceso = datos.resolve(id);
        return Files.isRegularFile(proceso.resolve("clave")) ? proceso : null;
    }

    private static List<Path> pdfs(Path proceso) throws IOException {
        try (Stream<Path> archivos = Files.list(proceso)) {
            return archivos.filter(p -> p.getFileName().toString().endsWith(".pdf")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Files are identified as PROCESS_INDEX, by their order in the process folder.
     */
    private static Path archivo(Path proceso, String id) throws IOException {
        List<Path> pdfs = pdfs(proceso);
        try {
            int i = Integer.parseInt(id.substring(id.lastIndexOf('_') + 1));
            return i >= 0 && i < pdfs.size() ? pdfs.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String procesoJson(Path proceso) throws IOException {
        String id = proceso.getFileName().toString();
        List<Path> pdfs = pdfs(proceso);
        StringBuilder archivos = new StringBuilder();
        for (int i = 0; i < pdfs.size(); i++) {
            archivos.append(i > 0 ? "," : "").append("{\"identificadorArchivo\":\"").append(texto(id + "_" + i))
                    .append("\",\"nombre\":\"").append(texto(pdfs.get(i).getFileName().toString())).append("\"}");
        }
        Path lista = proceso.resolve("firmantes");
        List<String> firmantes = Files.exists(lista) ? Files.readAllLines(lista).stream().filter(l -> !l.isBlank())
                .collect(Collectors.toList()) : List.of();
        String detalle = firmantes.stream().map(l -> l.split(";"))
                .map(f -> "{\"documentoNumero\":\"" + texto(f[0].trim()) + "\",\"validarFirmante\":"
                        + (f.length > 1 && Boolean.parseBoolean(f[1].trim())) + "}")
                .collect(Collectors.joining(","));
        return "{\"identificador\":\"" + texto(id) + "\",\"archivos\":[" + archivos + "],\"cantidadFirmantes\":"
                + firmantes.size() + ",\"detalleFirmantes\":[" + detalle + "]}";
    }

    private static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String texto(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String leer(Path archivo) throws IOException {
        return Files.readString(archivo).trim();
    }

    private static void responder(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
        responder(ex, estado, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static void responder(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo + (tipo.startsWith("text") ? "; charset=UTF-8" : ""));
        ex.sendResponseHeaders(estado, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }
}
