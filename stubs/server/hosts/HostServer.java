// Stand-in for the three servers the code fetches from, which cannot be reached here:
// houseads.example (BriviBex house-ad config and full-ad images), api1.adhost.example (the
// com.badlogic.gdx.b ad lists showad4.jsp, their images adpics/<name>, click reports adclick.jsp)
// and api.studio.example (purchase check checkiap.jsp). One HTTPS server on 127.0.0.1:443; the
// hosts file stubs/hosts points the names here and stubs/tls/truststore.p12 trusts its certificate
// (stubs/tls/server.p12). Files are served from stubs/server/data/<host>/<path>.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostServer {
    private static final Path DATA = Paths.get("stubs/server/data");
    private static final List<String> clicks = new CopyOnWriteArrayList<>();
    private static volatile boolean paid = false;
    private static boolean started = false;

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "HostServer");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", HostServer::handle);
            server.start();
        } catch (BindException e) {
            // Another copy of this class (another class loader) already serves the port.
        } catch (Exception e) {
            throw new IllegalStateException("HostServer: " + e, e);
        }
        started = true;
    }

    /** The query strings of the adclick.jsp requests received, in order. */
    public static List<String> clicks() {
        return clicks;
    }

    /** checkiap.jsp answers the paid word only while this is true; default not paid. */
    public static void answerPaid(boolean isPaid) {
        paid = isPaid;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/adclick.jsp")) {
            clicks.add(exchange.getRequestURI().getRawQuery());
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/checkiap.jsp")) {
            // "loveyou" is the word CooYoUnityGameActivity.verifyPurchaseOnline takes as paid.
            body = (paid ? "loveyou" : "notpaid").getBytes(StandardCharsets.UTF_8);
        } else {
            String host = exchange.getRequestHeaders().getFirst("Host");
            Path file = DATA.resolve(host.replaceFirst(":.*", "") + path);
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
