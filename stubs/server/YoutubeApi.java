package server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the YouTube Data API v3 video list (https://www.googleapis.com/youtube/v3/videos),
 * which can't be had: it answers for the videos this stand-in knows, those whose thumbnails the
 * HTTP stand-in keeps under i.ytimg.com/vi/<id>/ (default.jpg, mqdefault.jpg, hqdefault.jpg), with
 * those thumbnails in the snippet when the request's part asks for it. A request without a key is
 * refused; any id it does not know is left out of the items.
 */
final class YoutubeApi {

    static final String THUMBNAIL_HOST = "i.ytimg.com";
    private static final String[][] SIZES = {{"default", "default.jpg"}, {"medium", "mqdefault.jpg"}, {"high", "hqdefault.jpg"}};

    private YoutubeApi() {}

    static void videos(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String key = query.get("key");
        if (key == null || key.isEmpty()) {
            HttpStandIn.respond(exchange, 403, "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}"
                .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String part = query.get("part");
        List<String> parts = Arrays.asList(part == null ? new String[0] : part.split(","));
        StringBuilder items = new StringBuilder();
        String ids = query.get("id");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            StringBuilder thumbnails = new StringBuilder();
            for (String[] size : SIZES) {
                String path = "/vi/" + id + "/" + size[1];
                if (HttpStandIn.get(THUMBNAIL_HOST, path) != null) {
                    thumbnails.append(thumbnails.length() == 0 ? "" : ",").append('"').append(size[0])
                        .append("\":{\"url\":\"https://").append(THUMBNAIL_HOST).append(path).append("\"}");
                }
            }
            if (thumbnails.length() == 0) {
                continue;
            }
            items.append(items.length() == 0 ? "" : ",").append("{\"kind\":\"youtube#video\",\"id\":\"").append(id).append('"');
            if (parts.contains("snippet")) {
                items.append(",\"snippet\":{\"thumbnails\":{").append(thumbnails).append("}}");
            }
            items.append('}');
        }
        HttpStandIn.respond(exchange, 200, ("{\"kind\":\"youtube#videoListResponse\",\"items\":[" + items + "]}")
            .getBytes(StandardCharsets.UTF_8));
    }
}
