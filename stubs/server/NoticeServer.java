/*
 * Stand-in for the app's notice server (BaseActivity.connect's "/spring/select/<path>.do"), which
 * can't be had here. It answers from its own data file on loopback: the reply for
 * "<path>.<query values, ordered by their names, joined by '.'>", or an empty body when the data
 * holds none.
 *
 * Start: java -cp target/classes server.NoticeServer [port] [data file], then run the app with
 * -Dserver.address=127.0.0.1:<port>.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.TreeMap;

public class NoticeServer {
    private static final String PREFIX = "/spring/select/";

    public static HttpServer start(int port, String dataFile) throws IOException {
        final Properties data = new Properties();
        InputStream in = new FileInputStream(dataFile);
        try {
            data.load(in);
        } finally {
            in.close();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (!path.endsWith(".do")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                StringBuilder key = new StringBuilder(path.substring(PREFIX.length(), path.length() - 3));
                TreeMap<String, String> query = new TreeMap<>();
                String rawQuery = exchange.getRequestURI().getRawQuery();
                if (rawQuery != null) {
                    for (String pair : rawQuery.split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
                for (String value : query.values()) {
                    key.append('.').append(value);
                }
                byte[] body = data.getProperty(key.toString(), "").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, args.length > 1 ? args[1] : "stubs/server/notices.properties");
        System.out.println("Notice server on http://127.0.0.1:" + server.getAddress().getPort() + PREFIX);
    }
}
