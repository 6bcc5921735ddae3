/*
 * Starts a loopback HTTP server that acts as a proxy demanding Basic credentials, and stores its
 * host, port, user and encrypted password in the program preferences. The test then checks that
 * ClienteRest's version query reaches the proxy with those credentials. The query must ask for the
 * absolute platform URL, the form a request takes when sent through a proxy.
 */
package uy.ub.agesic.fd.endpoints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.Programa;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class ClienteRestTest {

    HttpServer proxy;

    /**
     * Stops the server and removes the four proxy preferences, so later tests do not route
     * requests through a closed port.
     */
    @AfterEach
    void limpiar() {
        proxy.stop(0);
        Programa.PREFS.remove("HOST");
        Programa.PREFS.remove("PORT");
        Programa.PREFS.remove("USER");
        Programa.PREFS.remove("PASS");
    }

    @Test
    void conUnProxyGuardadoLasConsultasPasanPorElConSuUsuarioYContrasenia() throws Exception {
        List<String> pedidos = new ArrayList<>();
        // Port 0 lets the system pick a free port; the chosen port is read back below for the PORT
        // preference.
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            // El proxy exige sus credenciales (Basic) antes de reenviar el pedido.
            String credenciales = java.util.Base64.getEncoder().encodeToString("usuario:secreto".getBytes(StandardCharsets.UTF_8));
            // A request without this exact header gets 407 with a challenge and is not recorded,
            // so any recorded request proves that the credentials were sent.
            if (!("Basic " + credenciales).equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                ex.sendResponseHeaders(407, -1);
                ex.close();
                return;
            }
            pedidos.add(ex.getRequestURI().toString());
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        proxy.start();
        Programa.PREFS.put("HOST", "127.0.0.1");
        Programa.PREFS.put("PORT", String.valueOf(proxy.getAddress().getPort()));
        Programa.PREFS.put("USER", "usuario");
        // The password is stored encrypted with CifradoUtil while the proxy compares against plain
        // secreto, so the client has to decrypt it before building the header.
        Programa.PREFS.put("PASS", uy.ub.agesic.fd.utils.CifradoUtil.cifrar("secreto"));
        ProcesoHolder.getInstance().setParemeterUrl("http://plataforma.firma.test/");

        assertEquals("ok", new ClienteRest().validateVersion("1.0.0"));
        assertEquals(List.of("http://plataforma.firma.test/api/v1/aplicativo/version/1.0.0"), pedidos);
    }
}
