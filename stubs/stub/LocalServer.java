/**
 * Stand-in for the outside services the code calls by URL: one local server on 127.0.0.1 (ephemeral HTTP
 * and HTTPS ports, the same routes on both) with the handlers in stub.server: Textin pdf_to_markdown, the
 * Ark responses API (HTTPS, self-signed certificate made at start and trusted by this JVM), the public
 * server (tenants, config, unpaid rights), the platform's token endpoints and the SMS gateway.
 * applySettings() points the code at it through recru_param settings (see settings()).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.io.IOUtils;
import stub.server.ArkHandler;
import stub.server.Http;
import stub.server.PublicServerHandler;
import stub.server.RightsHandler;
import stub.server.SmsHandler;
import stub.server.TextinHandler;
import stub.server.TokenHandler;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LocalServer {
    public static final String PUB_ROUTER = "/pub";
    public static final String TEXTIN_PATH = "/ai/service/v1/pdf_to_markdown";
    public static final String ARK_PATH = "/api/v3/responses";
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private LocalServer() {
    }

    /** Starts both servers once, makes the JVM trust the certificate, sets System property stub.domainUrl. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            ROUTES.putIfAbsent(TEXTIN_PATH, new TextinHandler());
            ROUTES.putIfAbsent(ARK_PATH, new ArkHandler());
            ROUTES.putIfAbsent("/api/getAppToken.do", new TokenHandler(false));
            ROUTES.putIfAbsent("/api/login.do", new TokenHandler(true));
            ROUTES.putIfAbsent("/sms/service/sendSms", new SmsHandler());
            for (String api : new String[]{"/api/v1/tenant/register", "/api/v1/tenant", "/api/v1/config/all"}) {
                ROUTES.putIfAbsent(PUB_ROUTER + api, new PublicServerHandler());
            }
            ROUTES.putIfAbsent(PUB_ROUTER + "/api/v1/right/report", new RightsHandler());
            ROUTES.putIfAbsent(PUB_ROUTER + "/api/v1/right/queryDetail", new RightsHandler());

            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-local-server");
                t.setDaemon(true);
                return t;
            });
            InetSocketAddress loopback = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
            HttpServer h = HttpServer.create(loopback, 0);
            HttpsServer s = HttpsServer.create(loopback, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer server : new HttpServer[]{h, s}) {
                server.createContext("/", LocalServer::dispatch);
                server.setExecutor(pool);
                server.start();
            }
            http = h;
            https = s;
            System.setProperty("stub.domainUrl", httpBase());
        } catch (Exception e) {
            throw new IllegalStateException("local server did not start: " + e, e);
        }
    }

    public static String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static String httpsBase() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** Replaces (or adds) the handler of one exact request path, e.g. PUB_ROUTER + "/api/v1/right/report". */
    public static void route(String path, HttpHandler handler) {
        ROUTES.put(path, handler);
    }

    /** Config items the public server hands out from /api/v1/config/all ({httpBase}/{httpsBase} filled in). */
    public static void putConfig(Map<String, ?> items) {
        PublicServerHandler.putConfig(items);
    }

    /** The recru_param settings that point the code at this server (number -> value). */
    public static Map<String, String> settings() {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("serverDomain", httpBase());
        s.put("pubServerRouter", PUB_ROUTER.substring(1));
        s.put("sms_apiUrl", httpBase());
        s.put("txtinapiurl", httpBase() + TEXTIN_PATH);
        s.put("arkapiurl", httpsBase() + ARK_PATH);
        return s;
    }

    /** Writes the settings as recru_param rows (number, name, value), each unless already stored. */
    public static void applySettings() {
        start();
        for (Map.Entry<String, String> e : settings().entrySet()) {
            if (!QueryServiceHelper.exists("recru_param", new QFilter[]{new QFilter("number", "=", e.getKey())})) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("recru_param");
                row.set("number", e.getKey());
                row.set("name", e.getKey());
                row.set("value", e.getValue());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }

    private static void dispatch(HttpExchange ex) {
        try {
            HttpHandler h = ROUTES.get(ex.getRequestURI().getPath());
            if (h == null) {
                Http.json(ex, 404, Http.map("code", 404, "message", "no such path: " + ex.getRequestURI().getPath()));
            } else {
                h.handle(ex);
            }
        } catch (Throwable e) {
            System.err.println("[stub.LocalServer] " + ex.getRequestURI() + ": " + e);
            try {
                Http.json(ex, 500, Http.map("code", 500, "message", String.valueOf(e)));
            } catch (Exception ignored) {
                // the reply was already under way
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Makes a self-signed certificate for 127.0.0.1/localhost with keytool into a temp keystore; returns the
     * server's SSLContext and makes HttpsURLConnection (and the default SSLContext) trust it.
     */
    private static SSLContext tls() throws Exception {
        File dir = Files.createTempDirectory("stub-tls").toFile();
        File file = new File(dir, "server.p12");
        char[] pass = UUID.randomUUID().toString().toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(pass),
                "-keypass", new String(pass), "-noprompt").redirectErrorStream(true).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        file.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("stub", keys.getCertificate("stub"));
        final X509Certificate cert = (X509Certificate) keys.getCertificate("stub");
        final X509TrustManager ours = trustManager(trusted);
        final X509TrustManager system = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    ours.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    system.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] a = system.getAcceptedIssuers();
                X509Certificate[] all = java.util.Arrays.copyOf(a, a.length + 1);
                all[a.length] = cert;
                return all;
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{both}, null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        final HostnameVerifier previous = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) ->
                "127.0.0.1".equals(host) || "localhost".equals(host) || previous.verify(host, session));
        return server;
    }

    private static X509TrustManager trustManager(KeyStore store) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }
}
