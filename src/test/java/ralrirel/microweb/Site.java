package ralrirel.microweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** A few pages served on this machine (plain and TLS), and the proxy stand-in started as its README says. */
class Site {
    /**
     * Base URLs without a trailing slash, null until start has run.
     */
    static String http, https, proxy;
    /**
     * Kept so that the shutdown hook can end the proxy.
     */
    static Process proxyProcess;

    static void start() throws Exception {
        File keys = new File("target/site-keys.p12");
        // The old key file is deleted first, because keytool -genkeypair fails when the alias
        // already exists in the store.
        keys.delete();
        String java = System.getProperty("java.home") + "/bin/";
        new ProcessBuilder(java + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "site", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness leave the defaults; only the server key is
        // supplied.
        tls.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which is read back when the base URLs are
        // built.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        plain.createContext("/", Site::serve);
        secure.createContext("/", Site::serve);
        plain.start();
        secure.start();
        http = "http://127.0.0.1:" + plain.getAddress().getPort();
        https = "https://127.0.0.1:" + secure.getAddress().getPort();

        int port;
        // Binds port 0 and closes it at once, only to learn a free port number for the proxy.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The JDK's java launcher runs the proxy straight from its source file, trusting the
        // site's key file so it can reach the HTTPS pages.
        proxyProcess = new ProcessBuilder(java + "java", "-Djavax.net.ssl.trustStore=" + keys.getPath(), "-Djavax.net.ssl.trustStorePassword=secret",
            "stubs/ProxyStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(proxyProcess::destroy));
        // Blocks until the proxy prints its first line, with stderr merged in, before the proxy
        // URL is published.
        new BufferedReader(new InputStreamReader(proxyProcess.getInputStream())).readLine();
        proxy = "http://127.0.0.1:" + port;
    }

    static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), type = "text/html; charset=UTF-8", page;
        byte[] body = null;
        // A relative Location is sent. -1 means no response body.
        if (path.equals("/redirect")) {
            ex.getResponseHeaders().set("Location", "/index.html");
            ex.sendResponseHeaders(302, -1);
            return;
        } else if (path.startsWith("/secret/") && !("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes())).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Members\"");
            ex.sendResponseHeaders(401, -1);
            return;
        } else if (path.equals("/pic.png")) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Red rises with x from 0 to 254 (399 * 255 / 400), green is y * 6 from 0 to 234, and
            // blue stays at 128. This gives far more than 16 colours, so a reduction is visible.
            for (int x = 0; x < 400; x++) for (int y = 0; y < 40; y++) img.setRGB(x, y, (x * 255 / 400) << 16 | (y * 6) << 8 | 128);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            body = png.toByteArray();
            type = "image/png";
        }
        // The script's text must not appear on the page. The page also holds escaped < and >, two
        // links, an image with alt text, and an image inside a link.
        if (path.equals("/index.html")) page = "<html><head><title>Test Site</title><script>document.write('<b>hidden</b>')</script></head><body>"
            + "<h1>Welcome</h1><p>Plain text with <b>bold words</b> and 1 &lt; 2 &gt; 0.<br>Next line.<p><a href=\"form.html\">Form page</a> "
            + "<a href=\"/long.html\">Long page</a><p><img src=\"pic.png\" alt=\"Picture\"> <a href=\"/\"><img src=\"pic.png\"></a></body></html>";
        else if (path.equals("/long.html")) {
            StringBuilder sb = new StringBuilder("<html><title>Long</title><body>");
            // 150 paragraphs give a page long enough to be split into parts.
            for (int i = 0; i < 150; i++) sb.append("<p>Line number ").append(i).append(" of the long page.");
            page = sb.append("</body></html>").toString();
        } else if (path.equals("/form.html")) page = "<html><title>Form</title><body><form action=\"/echo\" method=\"get\">"
            + "<input name=\"name\" value=\"a b\"><input type=\"password\" name=\"pw\"><input type=\"hidden\" name=\"h\" value=\"x\">"
            + "<input type=\"checkbox\" name=\"c\" value=\"yes\"><input type=\"radio\" name=\"r\" value=\"1\" checked><input type=\"radio\" name=\"r\" value=\"2\">"
            + "<select name=\"s\"><option value=\"v1\">One</option><option selected>Two</option><option>Three</option></select><input type=\"submit\" name=\"go\" value=\"Send\"></form>"
            + "<form action=\"/echo\" method=\"post\"><input name=\"q\"><input type=\"image\" name=\"i\" alt=\"Find\"></form></body></html>";
        else if (path.equals("/echo")) {
            // GET echoes the raw query string and POST echoes the request body.
            String query = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery() : new String(ex.getRequestBody().readAllBytes());
            page = "<html><title>Echo</title><body>" + ex.getRequestMethod() + " " + query + " cookie=" + ex.getRequestHeaders().getFirst("Cookie") + "</body></html>";
        } else if (path.equals("/cookie")) {
            // One cookie has Max-Age and Path and the other has no attributes.
            ex.getResponseHeaders().add("Set-Cookie", "sid=42; Max-Age=3600; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "temp=1");
            page = "<html><title>Cookie</title><body>Cookies set.</body></html>";
        } else if (path.equals("/slow.html")) {
            try {
                // The 1.5 s delay leaves time to choose Stop while the page is still loading.
                Thread.sleep(1500);
            } catch (InterruptedException e) { }
            page = "<html><title>Slow</title><body>Slow page.</body></html>";
        } else if (path.equals("/plain.txt")) {
            page = "first line\nsecond line";
            type = "text/plain";
        } else page = "<html><title>Secret</title><body>Members only " + path + "</body></html>";
        // Only text replies are encoded here, so the PNG bytes are left as they are.
        if (body == null) body = page.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
