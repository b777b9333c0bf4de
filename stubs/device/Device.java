// Stands in for the Ricoh MFP (a device is not rebuilt): serves HTTPS on 127.0.0.1 ports 443 and
// 51443. GET /device answers the device's kind; any other GET answers 500 on a full-native device and
// 200 on the others; an authenticated POST reads and writes its SP table as the RXOP SDK stand-in asks.
// Start: java -cp target/security.jar device.Device <full-native|partial-native|non-native> <sp-table> <username> <password>
package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Device implements HttpHandler {

    public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "device.jks");
    private final String _kind;
    private final Properties _table;
    private final String _authorization;
    private final List<HttpsServer> _servers = new ArrayList<>();

    public Device(String kind, Properties table, String username, String password) {
        _kind = kind;
        _table = table;
        _authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
    }

    public static void main(String[] args) throws Exception {
        Properties table = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            table.load(in);
        }
        new Device(args[0], table, args[2], args[3]).start();
        System.out.println(args[0] + " device listening on 127.0.0.1 ports 443 and 51443");
    }

    public void start() throws Exception {
        if (!KEYSTORE.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "device",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650",
                    "-keystore", KEYSTORE.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        for (int port : new int[] { 443, 51443 }) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", this);
            server.start();
            _servers.add(server);
        }
    }

    public void stop() {
        for (HttpsServer server : _servers) {
            server.stop(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer = "";
        if (exchange.getRequestMethod().equals("GET")) {
            if (exchange.getRequestURI().getPath().equals("/device")) {
                answer = _kind;
            }
            else if (_kind.equals("full-native")) {
                code = 500;
            }
        }
        else if (!_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        }
        else {
            Properties request = new Properties();
            request.load(exchange.getRequestBody());
            Properties reply = new Properties();
            for (String name : request.stringPropertyNames()) {
                if (!_table.containsKey(name)) {
                    continue;
                }
                if (!request.getProperty(name).isEmpty()) {
                    System.out.println("device: SP " + name + " = " + request.getProperty(name));
                    _table.setProperty(name, request.getProperty(name));
                }
                reply.setProperty(name, _table.getProperty(name));
            }
            StringWriter text = new StringWriter();
            reply.store(text, null);
            answer = text.toString();
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
