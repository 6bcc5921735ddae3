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

    @AfterEach
    void limpiar() {
        proxy.stop(0);
        Programa.PREFS.remove("HOST");
        Programa.PREFS.remove("PORT");
    }

    @Test
    void conUnProxyGuardadoLasConsultasPasanPorEl() throws Exception {
        List<String> pedidos = new ArrayList<>();
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            pedidos.add(ex.getRequestURI().toString());
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        proxy.start();
        Programa.PREFS.put("HOST", "127.0.0.1");
        Programa.PREFS.put("PORT", String.valueOf(proxy.getAddress().getPort()));
        ProcesoHolder.getInstance().setParemeterUrl("http://plataforma.firma.test/");

        assertEquals("ok", new ClienteRest().validateVersion("1.0.0"));
        assertEquals(List.of("http://plataforma.firma.test/api/v1/aplicativo/version/1.0.0"), pedidos);
    }
}
