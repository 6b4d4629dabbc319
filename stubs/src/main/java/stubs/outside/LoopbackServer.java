// Stand-in for the outside HTTP services the project calls (news, detection, logistics, invoice pool, ...): one
// small HTTP server on this machine's loopback interface; each service's stand-in registers the handler of its
// path, which computes the answer from the request.
package stubs.outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

public final class LoopbackServer {

    /** Computes the response body from the request's query string (or null) and body. */
    public interface Handler {
        String handle(String query, String body) throws Exception;
    }

    private static HttpServer server;

    private LoopbackServer() {
    }

    /** Serves the path with the handler and returns its URL, e.g. http://localhost:PORT/news. */
    public static synchronized String serve(String path, Handler handler) {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.start();
            } else {
                server.removeContext(path);
            }
        } catch (IOException | IllegalArgumentException e) {
            if (server == null) {
                throw new IllegalStateException(e);
            }
        }
        server.createContext(path, exchange -> {
            byte[] out;
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                out = handler.handle(exchange.getRequestURI().getRawQuery(), body).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** The paramMap ({url, data, ...}) of a request as the integration platform (ISC) posts it. */
    static JSONObject iscParams(String body) {
        return JSON.parseObject(body).getJSONObject("paramMap");
    }

    /** The lower-case hex MD5 of the text's UTF-8 bytes, as the services' signs are made. */
    static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
