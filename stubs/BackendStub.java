// Stand-in for the back end, which can't be had here: takes the posts to events, devices and tags, prints
// each and keeps it for a caller in the same JVM. Run: java stubs/BackendStub.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BackendStub {
    public record Post(String path, String body) {
    }

    public final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    /** Listens on 127.0.0.1 at port, or at a free one for 0. */
    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"events", "devices", "tags"})
            server.createContext("/" + path, exchange -> take(path, exchange));
        server.start();
    }

    private void take(String path, HttpExchange exchange) throws IOException {
        Post post = new Post(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println(post);
        posts.add(post);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Back-end stand-in listening at " + new BackendStub(Integer.parseInt(args[0])).url());
    }
}
