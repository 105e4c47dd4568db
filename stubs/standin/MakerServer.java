/*
 * Stand-in for the maker's server. POST /license refuses every key, with a reason (it grants no
 * licence, ever); GET /update serves the version file that it was started with. The app reaches
 * both through the string resources license_url and update_url (loopback port 18081).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public final class MakerServer {
    private final HttpServer server;

    public MakerServer(int port, final String versionFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String key = "";
                for (String pair : read(ex.getRequestBody()).split("&")) {
                    if (pair.startsWith("key=")) key = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
                String reason = key.isEmpty() ? "没有收到卡密" : "卡密 " + key + " 无效：本机替身服务不发放授权";
                send(ex, "{\"ok\":false,\"msg\":\"" + reason.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            }
        });
        server.createContext("/update", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                send(ex, versionFile);
            }
        });
        server.start();
    }

    private static String read(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = is.read(b)) != -1) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public void stop() {
        server.stop(0);
    }
}
