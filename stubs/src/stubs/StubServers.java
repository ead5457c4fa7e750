/*
 * Serves the app's three HTTPS endpoints from one in-process server that start() creates only once
 * per JVM, taking its key from the store that the trust-store properties name. version.check
 * returns whatever file versionFile points to at request time; push.insdel adds tokens to TOKENS
 * or removes them, and unregister records regIDs in LEGACY_DROPPED, so tests can inspect both sets
 * directly.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the three servers the app's code names, on one HTTPS server at 127.0.0.1:443
 * (the JVM's hosts file points the names here; its trust store holds the certificate):
 * - GET  https://api.example/app/mobile/version.check: the XML in versionFile (stubs/version.xml).
 * - POST https://api-server.example/api/push.insdel: keeps the push tokens (type I adds, D removes).
 * - POST https://push-server.example/unregister: the legacy push server, drops a regID.
 */
public final class StubServers {

    public static volatile Path versionFile = Paths.get("stubs", "version.xml");
    /** Tokens the push server holds. */
    public static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** regIDs the legacy push server was asked to drop. */
    public static final Set<String> LEGACY_DROPPED = ConcurrentHashMap.newKeySet();

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/mobile/version.check", exchange -> reply(exchange, new String(Files.readAllBytes(versionFile), StandardCharsets.UTF_8)));
        server.createContext("/api/push.insdel", exchange -> {
            Map<String, String> form = readForm(exchange);
            String token = form.get("token");
            boolean done = false;
            if (token != null && !token.isEmpty()) {
                if ("I".equals(form.get("type"))) {
                    TOKENS.add(token);
                    done = true;
                } else if ("D".equals(form.get("type"))) {
                    done = TOKENS.remove(token);
                }
            }
            reply(exchange, "{\"RESULT\":\"" + (done ? "OK" : "FAIL") + "\",\"_DATA\":[{\"RESULT\":" + (done ? 1 : 0) + "}]}");
        });
        server.createContext("/unregister", exchange -> {
            String regId = readForm(exchange).get("regID");
            if (regId == null || regId.isEmpty()) {
                reply(exchange, "");
            } else {
                LEGACY_DROPPED.add(regId);
                reply(exchange, "unregistered " + regId);
            }
        });
        server.start();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0)
                form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
