/*
 * A stand-in for the wa statistics server, which cannot be had here; it is not the real server.
 * It takes each POST, ungzips the body, prints every wa line it received, appends them to
 * target/wa-server-lines.txt, and answers 200 with the number of lines it got. A body that is not
 * gzip is answered with 400, any other method with 405.
 *
 * Run: java stubs/WaServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

public class WaServer {
    private static final Path STORE = Path.of("target", "wa-server-lines.txt");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8990");
        Files.createDirectories(STORE.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WaServer::handle);
        server.start();
        System.out.println("wa stand-in server on http://localhost:" + port + "/wa, keeping lines in " + STORE);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "POST only";
        } else {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                List<String> lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
                        .filter(line -> !line.isEmpty()).collect(Collectors.toList());
                synchronized (WaServer.class) {
                    Files.write(STORE, lines, StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    System.out.println("POST " + exchange.getRequestURI() + ": " + lines.size() + " lines");
                    lines.forEach(line -> System.out.println("  " + line));
                }
                status = 200;
                answer = "lines=" + lines.size();
            } catch (IOException e) {
                status = 400;
                answer = "unreadable body: " + e.getMessage();
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
