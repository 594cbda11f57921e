/*
 * Stand-in for the app's servers: the app-service backend, the GPS server and the update download.
 * A small HTTP server on this machine: prints each request's method, path, query and body, answers
 * 200, and for GET serves the file of that path from a folder when there is one.
 * Start: java stubs/StubServer.java PORT [FOLDER]   (FOLDER defaults to the current folder)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

public class StubServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : ".");
        start(port, folder, System.out::println);
        System.out.println("Stub server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }

    /* Starts the server on 127.0.0.1 (port 0: any free port); each request is told to onRequest. */
    public static HttpServer start(int port, File folder, Consumer<String> onRequest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            onRequest.accept(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " query=" + exchange.getRequestURI().getQuery() + " body=" + body);
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] answer = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    ? Files.readAllBytes(file.toPath()) : "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }
}
