package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the web servers the app fetches from and uploads to (S3 and the app's sites), which
 * can't be had: one small server on the JDK's com.sun.net.httpserver, on its own loopback address,
 * over http (port 80) and https (port 443, the stand-ins' certificate), for every host name the
 * hosts file of this folder maps to that address. It keeps objects by host and path: the files
 * under www/ of this folder are there from the start (a folder's index.html answers the folder),
 * an S3 form POST (the fields S3Uploader sends,
 * under a policy the chat server signed) stores its file, GET and HEAD return what is kept, DELETE
 * removes it. Paths whose answer is computed are added with {@link #route}.
 */
public final class HttpStandIn {

    static final String ADDRESS = "127.0.0.2";
    public static final String S3_HOST = "s3-eu-west-1.amazonaws.com";
    static final File WWW = new File(System.getProperty("standins.www", "stubs/server/www"));

    /** The key of the POST policies, shared with the chat server's awsop answers. */
    private static final byte[] POLICY_KEY = "stand-in S3 policy key".getBytes(StandardCharsets.UTF_8);

    private static final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();

    private HttpStandIn() {}

    static void start() throws Exception {
        load(WWW, "");
        route("www.googleapis.com", "/youtube/v3/videos", YoutubeApi::videos);
        route(Notices.HOST, "/api/v1/notices/countsince", Notices::countSince);
        IdentityService.start();
        HttpHandler handler = HttpStandIn::handle;
        HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool(daemons()));
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(StandIns.serverTls()));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool(daemons()));
        https.start();
    }

    private static java.util.concurrent.ThreadFactory daemons() {
        return runnable -> {
            Thread thread = new Thread(runnable, "http-stand-in");
            thread.setDaemon(true);
            return thread;
        };
    }

    /** www/<host>/<path> becomes the object at that host and path. */
    private static void load(File dir, String path) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = path.isEmpty() ? file.getName() : path + "/" + file.getName();
            if (file.isDirectory()) {
                load(file, name);
            } else {
                int slash = name.indexOf('/');
                put(name.substring(0, slash), name.substring(slash), Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** Answers a host and path (no query) with a handler instead of a kept object. */
    public static void route(String host, String path, HttpHandler handler) {
        routes.put(host + path, handler);
    }

    public static void put(String host, String path, byte[] content) {
        objects.put(host + path, content);
    }

    /** The object kept at a host and path, or null. */
    public static byte[] get(String host, String path) {
        return objects.get(host + path);
    }

    static void delete(String host, String path) {
        objects.remove(host + path);
    }

    static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(POLICY_KEY, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(policy.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            HttpHandler route = routes.get(host + path);
            if (route != null) {
                route.handle(exchange);
                return;
            }
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && S3_HOST.equals(host)) {
                upload(exchange, path);
            } else if ("DELETE".equals(method)) {
                delete(host, path);
                respond(exchange, 204, null);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                byte[] content = get(host, path.endsWith("/") ? path + "index.html" : path);
                respond(exchange, content == null ? 404 : 200, "HEAD".equals(method) ? null : content);
            } else {
                respond(exchange, 405, null);
            }
        } finally {
            exchange.close();
        }
    }

    public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * An S3 POST: multipart form fields, then the file; the policy must carry a signature of this
     * server's key, name this bucket, allow the key's folder and not have expired.
     */
    private static void upload(HttpExchange exchange, String path) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : Pattern.compile("boundary=([^;]+)").matcher(type);
        if (boundary == null || !boundary.find()) {
            respond(exchange, 400, null);
            return;
        }
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        String fileName = parseMultipart(readAll(exchange.getRequestBody()), boundary.group(1).trim(), fields);
        String policy = string(fields.get("Policy"));
        String key = string(fields.get("key"));
        String bucket = path.replaceAll("^/|/$", "");
        if (policy == null || key == null || fileName == null || !fields.containsKey("file")
                || !sign(policy).equals(string(fields.get("X-Amz-Signature")))) {
            respond(exchange, 403, null);
            return;
        }
        String conditions = new String(org.apache.commons.codec.binary.Base64.decodeBase64(policy.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
        Matcher allowedBucket = Pattern.compile("\\{\"bucket\":\"([^\"]*)\"\\}").matcher(conditions);
        Matcher folder = Pattern.compile("\\[\"starts-with\",\"\\$key\",\"([^\"]*)\"\\]").matcher(conditions);
        Matcher expiration = Pattern.compile("\"expiration\":\"([^\"]*)\"").matcher(conditions);
        key = key.replace("${filename}", fileName);
        if (!allowedBucket.find() || !allowedBucket.group(1).equals(bucket) || !folder.find()
                || !key.startsWith(folder.group(1)) || !expiration.find() || expired(expiration.group(1))) {
            respond(exchange, 403, null);
            return;
        }
        put(S3_HOST, "/" + bucket + "/" + key, fields.get("file"));
        respond(exchange, 204, null);
    }

    private static boolean expired(String stamp) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return iso.parse(stamp).before(new Date());
        } catch (java.text.ParseException e) {
            return true;
        }
    }

    /** Fills the form fields by name; returns the file part's file name. */
    private static String parseMultipart(byte[] body, String boundary, Map<String, byte[]> fields) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        String fileName = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), partStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            int end = next - 2; // the CRLF before the delimiter
            if (name.find() && end >= headersEnd + 4) {
                byte[] value = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                fields.put(name.group(1), value);
                if (file.find()) {
                    fileName = file.group(1);
                }
            }
            start = next;
        }
        return fileName;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String string(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8).trim();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
