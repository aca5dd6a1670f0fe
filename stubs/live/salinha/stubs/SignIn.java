// A plain stand-in for the room site's sign-in (https://webapp.example): an HTTPS server on this
// machine, port 443, with the certificate in stubs/webapp.p12 (the JVM finds the host through
// stubs/hosts and trusts the certificate, see pom.xml). Once the signed-in browser has approved a
// challenge, a claim whose verifier's SHA-256 in hex is that challenge gets a session, once; any
// other claim gets none.
package live.salinha.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignIn implements AutoCloseable {
    public static final int MAX_AGE = 30 * 86400;
    private final HttpsServer server;
    private final Set<String> approved = ConcurrentHashMap.newKeySet();

    public SignIn() throws Exception {
        char[] password = "salinha".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/webapp.p12")) { keys.load(in, password); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("webapp.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/desktop/claim", ex -> {
            byte[] out = "{}".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            try {
                String verifier = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("verifier");
                if ("POST".equals(ex.getRequestMethod()) && approved.remove(sha256Hex(verifier))) {
                    String token = new BigInteger(128, new SecureRandom()).toString(16);
                    out = new JSONObject().put("token", token).put("maxAge", MAX_AGE).toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                }
            } catch (Exception e) { status = 400; }
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    /** The signed-in browser approves the challenge that the app's sign-in address carries. */
    public void approve(String challenge) { approved.add(challenge); }

    static String sha256Hex(String s) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.US_ASCII))));
    }

    @Override public void close() { server.stop(0); }
}
