/*
 * Stand-in for the report server, which cannot be had here. Run as
 *     java stubs/ReportServer.java PORT
 * It listens on 127.0.0.1:PORT, accepts POST /email, prints each JSON body it receives and
 * appends it as one line to the file reports.jsonl in the current folder, and answers 200.
 * Any other path or method is answered 404. Point the plugin at it with
 * -Dmtk.serverUrl=http://127.0.0.1:PORT/
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ReportServer {

    private static final Path RECORD = Path.of("reports.jsonl");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("Report server stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && "/email".equals(exchange.getRequestURI().getPath())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(body);
            Files.writeString(RECORD, body.replace('\n', ' ') + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
