/*
 * Stand-in for the image upload service, a sign-in service that is not rebuilt: a small HTTP
 * server on this machine. It checks each post's OAuth 1.0 HMAC-SHA1 signature against the consumer
 * and the tokens it knows, then reads the multipart form for the status text and the image. It
 * answers 200 for a good post, 401 for an unknown token or a bad signature, 403 once a token has
 * used up its posts, and 400 for a form without status or image.
 */
package upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks each POST's OAuth 1.0 HMAC-SHA1 signature and then stores its multipart status text and
 * image in posts, answering with a small JSON body of the form {"status":N} instead of the real
 * service's reply. It runs only on the loopback address, on a free port. It builds the signature's
 * base string from the Authorization header parameters alone, leaving out any query parameters,
 * which OAuth 1.0 would include. It does not check the timestamp or nonce. Each token may make at
 * most limit accepted posts, after which it is answered with 403.
 */
public class UploadServer {
    public static final String PATH = "/1/statuses/update_with_media.json";

    /** A post the server took: its status text and the bytes of its image. */
    public static class Post {
        public final String status;
        public final byte[] media;

        Post(String status, byte[] media) {
            this.status = status;
            this.media = media;
        }
    }

    public final List<Post> posts = new ArrayList<Post>();
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, String> tokenSecrets = new HashMap<String, String>();
    private final Map<String, Integer> used = new HashMap<String, Integer>();
    private final int limit;
    private HttpServer server;

    public UploadServer(String consumerKey, String consumerSecret, int limit) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.limit = limit;
    }

    public void addToken(String token, String secret) {
        tokenSecrets.put(token, secret);
    }

    /** Starts on a free port of the loopback address and returns the upload URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        int status;
        Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = oauth.get("oauth_token");
        if (!"POST".equals(exchange.getRequestMethod()) || token == null || !tokenSecrets.containsKey(token)
                || !consumerKey.equals(oauth.get("oauth_consumer_key"))
                || !signature(exchange, oauth, tokenSecrets.get(token)).equals(oauth.get("oauth_signature"))) {
            status = 401;
        } else if (used.getOrDefault(token, 0) >= limit) {
            status = 403;
        } else {
            Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (parts.get("status") == null || parts.get("media[]") == null) {
                status = 400;
            } else {
                used.put(token, used.getOrDefault(token, 0) + 1);
                synchronized (posts) {
                    posts.add(new Post(new String(parts.get("status"), StandardCharsets.UTF_8), parts.get("media[]")));
                }
                status = 200;
            }
        }
        byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseAuthorization(String header) {
        Map<String, String> params = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The HMAC-SHA1 signature of the request's base string, Base64-encoded. */
    private String signature(HttpExchange exchange, Map<String, String> oauth, String tokenSecret) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
                sorted.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        String base = "POST&" + encode(url) + "&" + encode(params.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** The parts of a multipart/form-data body by their field names. */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
