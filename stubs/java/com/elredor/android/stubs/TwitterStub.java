/*
 * Stand-in, not the real service: Twitter's sign-in, as HTTPS on 127.0.0.1:443 with the self-signed
 * twitter.com certificate that the build makes (the JVM's javax.net.ssl.trustStore). It answers
 * /account/verify_credentials.xml and /account/end_session.xml for the HTTP Basic credentials of
 * stubs/accounts, and 401 with a Basic challenge otherwise. jdk.net.hosts.file (stubs/hosts) points
 * twitter.com here.
 */
package com.elredor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TwitterStub {
    private final HttpsServer server;
    /** The users whose sessions were ended, in order. */
    public final List<String> endedSessions = new CopyOnWriteArrayList<>();

    public TwitterStub() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/account/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String user = Accounts.basicUser(exchange.getRequestHeaders().getFirst("Authorization"));
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        if (user == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Twitter API\"");
            code = 401;
            body = "<hash><error>Could not authenticate you.</error></hash>";
        } else if (path.equals("/account/verify_credentials.xml")) {
            // The reply carries only screen_name, whereas Twitter's verify_credentials gives a
            // full user record with the id, name and other fields.
            body = "<user><screen_name>" + user + "</screen_name></user>";
        } else if (path.equals("/account/end_session.xml")) {
            endedSessions.add(user);
            body = "<hash><error>Logged out.</error></hash>";
        } else {
            code = 404;
            body = "<hash><error>Not found</error></hash>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
