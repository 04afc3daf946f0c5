// Stand-in for the mid login server, a sign-in service that can't be had: a small HTTP server on
// loopback. It takes the channel's session id as the form field "sid" of a POST and answers, as
// plain text, a token made from it.
package midserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MidLoginServer implements HttpHandler {

    private final HttpServer server;

    /** Serves the path of url on its port, on loopback. */
    public MidLoginServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The token the server answers for a session id. */
    public static String tokenFor(String sid) {
        return UUID.nameUUIDFromBytes(("mid:" + sid).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String sid = null;
        for (String field : read(exchange.getRequestBody()).split("&")) {
            if (field.startsWith("sid=")) {
                sid = URLDecoder.decode(field.substring(4), "UTF-8");
            }
        }
        byte[] body = (sid == null ? "missing sid" : tokenFor(sid)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(sid == null ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
