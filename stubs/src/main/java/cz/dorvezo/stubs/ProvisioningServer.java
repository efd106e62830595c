/* Stand-in for the vendor's cloud provisioning web server (not to be had): a loopback HTTP server. */
package cz.dorvezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Serves ROOT/CODE/provisioning.xml and theme.zip at /CODE/provisioning.xml and /CODE/theme.zip; at
 * /CODE/account?username=U&amp;password=W an account (username, password, host) when ROOT/CODE/users.properties
 * maps U to W, else an error XML, both 200 so the app shows the message. Else 404. Other query parameters are ignored.
 */
public class ProvisioningServer {
    private final File mRoot;
    private final HttpServer mServer;

    public ProvisioningServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::answer);
        mServer.start();
    }

    /** "127.0.0.1:PORT", the value for the provisioningHost preference. */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void close() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String name = path.length == 3 && path[1].matches("[\\w-]+") ? path[2] : "";
        boolean account = name.equals("account");
        File file = account || name.equals("provisioning.xml") || name.equals("theme.zip")
                ? new File(new File(mRoot, path[1]), account ? "users.properties" : name) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = account ? account(file, exchange.getRequestURI().getRawQuery()) : Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        exchange.sendResponseHeaders(200, body.length); // sets Content-Length
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] account(File users, String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        Properties known = new Properties();
        try (InputStream in = new FileInputStream(users)) {
            known.load(in);
        }
        String username = params.get("username");
        String password = params.get("password");
        XML answer;
        if (username != null && password != null && password.equals(known.getProperty(username))) {
            answer = XML.create("account");
            answer.createChild("username", username);
            answer.createChild("password", password);
            answer.createChild("host", host());
        } else {
            answer = XML.create("error");
            answer.createChild("message", "Wrong username or password");
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
