/*
 * Starts one shared server for the tests and sends HTTP requests to it. context() builds the
 * Spring context and the JAX-RS server on first use and keeps both in static fields. call() and
 * get() invoke context() first, so a test needs no setup of its own. Every test in the JVM then
 * shares the same server and its state.
 */
package com.torrotro.deployit;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jboss.resteasy.plugins.server.sun.http.SunHttpJaxrsServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** The server as the start makes it, from conf/, on a free port of this machine; started once for all tests. */
public class TestServer {

    /**
     * Both fields are set together inside the synchronized context(), and both are null until its
     * first call.
     */
    private static AnnotationConfigApplicationContext context;
    private static SunHttpJaxrsServer server;

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            // The configuration is loaded from conf/ before the Spring context that scans the
            // com.torrotro packages is created.
            ServerConfiguration.load(new File("conf"));
            context = new AnnotationConfigApplicationContext("com.torrotro");
            // Port 0 lets the server take a free port, and the port it actually chose is read back
            // from server.getPort() on each call.
            server = DeployitServer.start(context, 0);
        }
        return context;
    }

    /** Calls the server as the user name:password; body may be null. */
    public static HttpResponse<String> call(String method, String path, String user, String body, String contentType) {
        // This call ensures server is set before its port is read.
        context();
        // The user string is encoded as it stands into the Basic credential, so it must have the
        // form name:password.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + "/deployit" + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        try {
            // Error statuses come back as ordinary responses. Only transport failures and
            // interruptions are wrapped in an unchecked IllegalStateException.
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static HttpResponse<String> get(String path, String user) {
        return call("GET", path, user, null, null);
    }
}
