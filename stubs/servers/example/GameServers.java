package servers.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's servers account.example, receipts.example and ads.example, and for the
 * Facebook stand-in's picture host graph.facebook.com, on one MockWebServer at 127.0.0.1. start()
 * makes it the JVM's https proxy and trusts its certificate, so the app's own clients reach it
 * unchanged. It records what it receives. The receipt server answers each report; the account
 * server remembers the subscriptions posted to subscriptionValid and answers subscriptionQuery with
 * each asked one, active when remembered; the ads server serves the eCPM table in
 * stubs/fan_ecpm.json; the picture host serves stubs/profile_picture.png for each profile.
 */
public final class GameServers {
    private static final String ECPM_TABLE = "stubs/fan_ecpm.json";
    private static final String PROFILE_PICTURE = "stubs/profile_picture.png";
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> validSubscriptions = ConcurrentHashMap.newKeySet();
    private static volatile boolean cutNextTable;
    private static MockWebServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("account.example")
                .addSubjectAlternativeName("receipts.example")
                .addSubjectAlternativeName("ads.example")
                .addSubjectAlternativeName("graph.facebook.com")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("game-servers", certificate.certificate());
        File file = File.createTempFile("game-servers", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "game-servers".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "game-servers");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    /**
     * What has been received since the last clear, a line each: method, path and body.
     */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /**
     * The next eCPM table's connection drops halfway through its body.
     */
    public static void cutNextTable() {
        cutNextTable = true;
    }

    public static void clear() {
        cutNextTable = false;
        received.clear();
        validSubscriptions.clear();
    }

    private static MockResponse answer(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String path = request.getPath();
        String body = request.getBody().readUtf8();
        received.add(request.getMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        try {
            if (path.startsWith("/adjust/")) {
                return new MockResponse().setBody("{\"status\":\"ok\"}");
            }
            if (path.startsWith("/api/user/subscriptionValid/")) {
                validSubscriptions.add(new JSONObject(body).getString("subscriptionId"));
                return new MockResponse().setBody("{\"valid\":true}");
            }
            if (path.startsWith("/api/user/subscriptionQuery/")) {
                JSONArray answer = new JSONArray();
                String asked = HttpUrl.get("https://account.example" + path).queryParameter("subscription");
                for (String id : asked == null ? new String[0] : asked.split(",")) {
                    answer.put(new JSONObject().put("subscriptionId", id).put("active", validSubscriptions.contains(id)));
                }
                return new MockResponse().setBody(answer.toString());
            }
            if (path.startsWith("/fan_cpm_")) {
                MockResponse table = new MockResponse().setBody(new String(Files.readAllBytes(Paths.get(ECPM_TABLE)), "UTF-8"));
                if (cutNextTable) {
                    cutNextTable = false;
                    table.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return table;
            }
            if (path.matches("/[^/]+/picture(\\?.*)?")) {
                // The picture is served directly, unlike the Graph API's picture endpoint, which
                // by default answers with a redirect to the image.
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(Files.readAllBytes(Paths.get(PROFILE_PICTURE))));
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }
}
