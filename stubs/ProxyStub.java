/*
 * Stand-in for MicroWeb's proxy server (proxyUrl + "/pw2/index_gsaw.php"), which can't be had here.
 * Plain Java SE, one file: java stubs/ProxyStub.java [port]   (listens on 127.0.0.1, default 8088)
 *
 * It does the proxy's work for the parameters that PageLoader and ImageItem send: fetches `url`
 * (with `method`, `query`, `cookies`, `auth`, following redirects), turns the HTML into the small
 * markup PageLoader reads, splits it into parts of `pp` kB, hands on cookies (Cook), logins (Auth,
 * Authroot) and secure pages (Pwssl), passes other content types through, and for `img` answers the
 * picture as a PNG fitted to the screen width in the asked colours.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * handle decodes the ISO-8859-1 form body and hands it to picture when img is present, else to
 * page; any exception becomes a 200 reply titled Error. page refuses https unless ssl is 1, then
 * fetch follows up to five redirects, gathering Set-Cookie values for the Cook header unless nc is
 * 1; a 401 becomes Auth and Authroot headers, and non-HTML passes through unchanged. Converter
 * turns HTML into chunks, each with the form open at it, and page packs them into parts of pp kB
 * behind a ti/ba/ho head. picture scales to the width in s and quantizes colours, dithering when
 * img is even.
 */
public class ProxyStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pw2/index_gsaw.php", ProxyStub::handle);
        server.start();
        System.out.println("proxy stand-in on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) {
        try {
            Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            if (p.containsKey("img")) picture(ex, p);
            else page(ex, p);
        } catch (Exception e) {
            try {
                reply(ex, 200, "text/html; charset=UTF-8", ("<ti value=\"Error\">" + text(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) { }
        }
        ex.close();
    }

    static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        return p;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** fetches url, following redirects; the cookies set on the way are added to cook */
    static HttpURLConnection fetch(String url, String method, String query, Map<String, String> p, StringBuilder cook) throws Exception {
        for (int hops = 0; ; hops++) {
            boolean post = "POST".equals(method) && query != null;
            URL target = new URL(!post && query != null ? url + (url.contains("?") ? "&" : "?") + query : url);
            HttpURLConnection con = (HttpURLConnection) target.openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(post ? "POST" : "GET");
            if (p.get("cookies") != null) con.setRequestProperty("Cookie", p.get("cookies"));
            if (p.get("auth") != null) con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(p.get("auth").getBytes(StandardCharsets.ISO_8859_1)));
            if (post) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                con.getOutputStream().write(query.getBytes(StandardCharsets.ISO_8859_1));
            }
            int status = con.getResponseCode();
            for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey()) && cook != null) {
                    for (String value : header.getValue()) cook.append(cookie(value, target));
                }
            }
            String location = con.getHeaderField("Location");
            if (status / 100 != 3 || location == null || hops == 5) return con;
            url = target.toURI().resolve(location).toString();
            method = "GET";
            query = null;
        }
    }

    /** a Set-Cookie header as the Cook header's `value;domain;path;expires;`; the domain is host[:port], as MicroWeb compares it */
    static String cookie(String header, URL from) {
        HttpCookie c = HttpCookie.parse(header).get(0);
        String path = c.getPath() != null ? c.getPath() : from.getPath().substring(0, from.getPath().lastIndexOf('/') + 1);
        boolean session = c.getMaxAge() < 0;
        String expires = session ? "se" : String.valueOf(System.currentTimeMillis() / 1000 + c.getMaxAge());
        return c.getName() + "=" + c.getValue() + ";" + (c.getDomain() != null ? c.getDomain() : from.getAuthority()) + ";" + (path.isEmpty() ? "/" : path) + ";" + expires + ";";
    }

    static void page(HttpExchange ex, Map<String, String> p) throws Exception {
        String url = p.get("url");
        String enc = p.getOrDefault("fenc", "UTF-8");
        boolean secure = url.startsWith("https:");
        if (secure && !"1".equals(p.get("ssl"))) {
            reply(ex, 200, "text/html; charset=" + enc, ("<ti value=\"Secure site\"><strong>Secure sites are not allowed.</strong><p>"
                + "Allow them under Settings &gt; SSL Connections.").getBytes(enc));
            return;
        }
        StringBuilder cook = new StringBuilder();
        HttpURLConnection con = fetch(url, p.getOrDefault("method", "GET"), p.get("query"), p, "1".equals(p.get("nc")) ? null : cook);
        if (cook.length() > 0) ex.getResponseHeaders().set("Cook", cook.toString());
        if (secure) ex.getResponseHeaders().set("Pwssl", "1");
        if (con.getResponseCode() == 401) {
            String realm = String.valueOf(con.getHeaderField("WWW-Authenticate"));
            int r = realm.indexOf("realm=\"");
            ex.getResponseHeaders().set("Auth", r < 0 ? "Login" : realm.substring(r + 7, realm.indexOf('"', r + 7)));
            String path = con.getURL().toString();
            ex.getResponseHeaders().set("Authroot", path.substring(0, path.lastIndexOf('/') + 1));
            reply(ex, 200, "text/html; charset=" + enc, new byte[0]);
            return;
        }
        InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
        byte[] body = in == null ? new byte[0] : in.readAllBytes();
        String type = con.getContentType() == null ? "text/html" : con.getContentType();
        if (!type.startsWith("text/html")) {
            reply(ex, 200, type, body);
            return;
        }
        int cs = type.indexOf("charset=");
        Charset charset = cs < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(cs + 8).trim());
        Converter page = new Converter(con.getURL(), "1".equals(p.get("allim")));
        new ParserDelegator().parse(new InputStreamReader(new java.io.ByteArrayInputStream(body), charset), page, true);

        // split into parts of pp kB, each with the page's head; an open form is opened again
        int size = Integer.parseInt(p.getOrDefault("pp", "5")) * 1024;
        List<StringBuilder> parts = new ArrayList<>();
        StringBuilder part = null;
        for (int i = 0; i < page.chunks.size(); i++) {
            if (part == null || part.length() + page.chunks.get(i).length() > size && part.length() > 0) {
                parts.add(part = new StringBuilder());
                if (page.forms.get(i) != null) part.append(page.forms.get(i));
            }
            part.append(page.chunks.get(i));
        }
        if (parts.isEmpty()) parts.add(new StringBuilder());
        int index = Math.min(Integer.parseInt(p.getOrDefault("part", "0")), parts.size() - 1);
        URL base = con.getURL();
        String head = "<ti value=\"" + attr(page.title.toString().trim().isEmpty() ? base.toString() : page.title.toString().trim()) + "\">"
            + "<ba href=\"" + attr(base.toString().substring(0, base.toString().lastIndexOf('/') + 1)) + "\">"
            + "<ho href=\"" + attr(base.getProtocol() + "://" + base.getAuthority()) + "\">";
        if (parts.size() > 1) head += "<pa p=\"" + index + "\" o=\"" + parts.size() + "\">";
        reply(ex, 200, "text/html; charset=" + enc, (head + parts.get(index)).getBytes(enc));
    }

    static String text(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    static String attr(String s) {
        return s.replace("\"", "'");
    }

    /** turns HTML into the proxy's markup, as a list of chunks that a part may begin with */
    static class Converter extends HTMLEditorKit.ParserCallback {
        final URL page;
        final boolean allImages;
        final List<String> chunks = new ArrayList<>();
        final List<String> forms = new ArrayList<>();
        final StringBuilder title = new StringBuilder();
        String form = null;
        boolean inTitle, skip, inOption, pendingBreak;

        Converter(URL page, boolean allImages) {
            this.page = page;
            this.allImages = allImages;
        }

        void emit(String chunk) {
            if (chunk.equals("<p>") && !chunks.isEmpty() && chunks.get(chunks.size() - 1).equals("<p>")) return;
            chunks.add(chunk);
            forms.add(form);
        }

        String url(Object href) {
            try {
                return page.toURI().resolve(String.valueOf(href).trim().replace(" ", "%20")).toString().replace("\"", "%22");
            } catch (Exception e) {
                return String.valueOf(href);
            }
        }

        static String get(MutableAttributeSet a, HTML.Attribute name) {
            Object v = a.getAttribute(name);
            return v == null ? null : v.toString();
        }

        public void handleText(char[] data, int pos) {
            String s = new String(data);
            if (inTitle) title.append(s);
            else if (inOption) emit(attr(s.trim()));
            else if (!skip) {
                for (String word : s.split("\\s+")) {
                    if (!word.isEmpty()) emit(text(word) + " ");
                }
            }
        }

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t == HTML.Tag.TITLE) inTitle = true;
            else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) skip = true;
            else if (t == HTML.Tag.A && a.getAttribute(HTML.Attribute.HREF) != null) emit("<a href=\"" + url(a.getAttribute(HTML.Attribute.HREF)) + "\">");
            else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH || t.toString().matches("h[1-6]")) {
                if (t != HTML.Tag.B && t != HTML.Tag.STRONG) emit("<p>");
                emit("<strong>");
            } else if (t == HTML.Tag.FORM) {
                String method = get(a, HTML.Attribute.METHOD);
                form = "<form action=\"" + url(a.getAttribute(HTML.Attribute.ACTION) == null ? page : a.getAttribute(HTML.Attribute.ACTION))
                    + "\" method=\"" + (method == null ? "GET" : method.toUpperCase()) + "\">";
                emit("<p>");
                emit(form);
            } else if (t == HTML.Tag.SELECT && form != null) {
                emit("<select name=\"" + attr(String.valueOf(get(a, HTML.Attribute.NAME))) + "\"" + (a.isDefined(HTML.Attribute.MULTIPLE) ? " multiple" : "") + ">");
            } else if (t == HTML.Tag.OPTION) {
                if (inOption) emit("</option>");
                String value = get(a, HTML.Attribute.VALUE);
                emit("<option" + (value == null ? "" : " value=\"" + attr(value) + "\"") + (a.isDefined(HTML.Attribute.SELECTED) ? " selected" : "") + ">");
                inOption = true;
            } else if (t.isBlock() || t == HTML.Tag.LI || t == HTML.Tag.TR) emit("<p>");
            else if (t == HTML.Tag.BR) emit("<br>");
        }

        public void handleEndTag(HTML.Tag t, int pos) {
            if (t == HTML.Tag.TITLE) inTitle = false;
            else if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) skip = false;
            else if (t == HTML.Tag.A) emit("</a>");
            else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH || t.toString().matches("h[1-6]")) emit("</strong>");
            else if (t == HTML.Tag.FORM) {
                emit("</form>");
                form = null;
            } else if (t == HTML.Tag.OPTION) {
                emit("</option>");
                inOption = false;
            } else if (t == HTML.Tag.SELECT && form != null) {
                if (inOption) emit("</option>");
                inOption = false;
                emit("</select>");
            }
            else if (t.isBlock() || t == HTML.Tag.LI || t == HTML.Tag.TR) emit("<p>");
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (t == HTML.Tag.BR) emit("<br>");
            else if (t == HTML.Tag.IMG && (allImages || get(a, HTML.Attribute.ALT) != null)) {
                String alt = get(a, HTML.Attribute.ALT);
                emit("<img src=\"" + url(a.getAttribute(HTML.Attribute.SRC)) + "\"" + (alt == null ? "" : " alt=\"" + attr(alt) + "\"") + ">");
            } else if (t == HTML.Tag.INPUT && form != null) {
                String type = String.valueOf(get(a, HTML.Attribute.TYPE)).toLowerCase();
                String name = get(a, HTML.Attribute.NAME), value = get(a, HTML.Attribute.VALUE), alt = get(a, HTML.Attribute.ALT);
                if (!type.matches("password|hidden|checkbox|radio|submit|image")) type = "text";
                if (value != null && type.equals("text")) value = java.net.URLEncoder.encode(value, StandardCharsets.ISO_8859_1).replace("+", "%20");
                emit("<input type=\"" + type + "\"" + (name == null ? "" : " name=\"" + attr(name) + "\"") + (value == null ? "" : " value=\"" + attr(value) + "\"")
                    + (alt == null ? "" : " alt=\"" + attr(alt) + "\"") + (a.isDefined(HTML.Attribute.CHECKED) ? " checked" : "") + ">");
            }
        }
    }

    /** the picture at url, fitted to the screen width, in img colours: odd = img + 1 plain, even = img dithered */
    static void picture(HttpExchange ex, Map<String, String> p) throws Exception {
        HttpURLConnection con = fetch(p.get("url"), "GET", null, p, null);
        BufferedImage src = ImageIO.read(con.getInputStream());
        int width = Integer.parseInt(p.getOrDefault("s", "240,320").split(",")[0]);
        int w = Math.min(src.getWidth(), width), h = Math.max(1, src.getHeight() * w / src.getWidth());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().drawImage(src, 0, 0, w, h, java.awt.Color.WHITE, null);

        int img2 = Integer.parseInt(p.get("img"));
        boolean dither = img2 % 2 == 0;
        int colours = dither ? img2 : img2 + 1;
        // levels of red, green, blue whose product is the number of colours (2: black and white)
        int[] levels = colours <= 2 ? new int[] {2, 2, 2} : colours <= 16 ? new int[] {2, 4, 2} : colours <= 64 ? new int[] {4, 4, 4} : new int[] {8, 8, 4};
        float[][] err = new float[h + 1][(w + 2) * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                float[] c = {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
                if (colours <= 2) c[0] = c[1] = c[2] = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
                int out = 0;
                for (int k = 0; k < 3; k++) {
                    float v = Math.max(0, Math.min(255, c[k] + err[y][(x + 1) * 3 + k]));
                    float step = 255f / (levels[k] - 1);
                    int q = Math.round(Math.round(v / step) * step);
                    out = out << 8 | q;
                    if (dither) {
                        float e = v - q;
                        err[y][(x + 2) * 3 + k] += e * 7 / 16;
                        err[y + 1][x * 3 + k] += e * 3 / 16;
                        err[y + 1][(x + 1) * 3 + k] += e * 5 / 16;
                        err[y + 1][(x + 2) * 3 + k] += e / 16;
                    }
                }
                img.setRGB(x, y, out);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(ex, 200, "image/png", png.toByteArray());
    }
}
