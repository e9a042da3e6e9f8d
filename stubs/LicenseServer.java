// Stand-in for the vendor's licensing server, which cannot be had here. It is not the real
// server: it prints each request and refuses every one with HTTP 403, as a licence server
// stand-in always refuses. Run it with: java stubs/LicenseServer.java 8089

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            System.out.println(new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Refusing every request on http://127.0.0.1:" + args[0]);
    }
}
