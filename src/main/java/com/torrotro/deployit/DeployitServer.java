/*
 * Loading the configuration comes before creating the Spring context, so beans that call
 * ServerConfiguration.getInstance() see the file's settings rather than the empty default. main
 * returns right after logging. The shutdown hook stops the HTTP server before it closes the
 * context, so no request reaches beans that are already destroyed.
 */
package com.torrotro.deployit;

import java.io.File;

import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.plugins.server.sun.http.SunHttpJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Controller;

/**
 * Starts the server: a Spring context over com.torrotro whose controllers and providers are served by RESTEasy
 * under /deployit. The argument is the configuration folder (default conf).
 */
public class DeployitServer {

    public static void main(String[] args) {
        ServerConfiguration configuration = ServerConfiguration.load(new File(args.length > 0 ? args[0] : "conf"));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.torrotro");
        SunHttpJaxrsServer server = start(context, configuration.getHttpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            context.close();
        }));
        // Logs the port the server reports, which is the value of http.port, or 4516 when that key
        // is absent.
        LoggerFactory.getLogger(DeployitServer.class).info("Serving /deployit on port {}", server.getPort());
    }

    public static SunHttpJaxrsServer start(AnnotationConfigApplicationContext context, int port) {
        ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.getResources().addAll(context.getBeansWithAnnotation(Controller.class).values());
        deployment.getProviders().addAll(context.getBeansWithAnnotation(Provider.class).values());
        SunHttpJaxrsServer server = new SunHttpJaxrsServer();
        server.setRootResourcePath("/deployit");
        server.setPort(port);
        server.setDeployment(deployment);
        server.start();
        return server;
    }
}
