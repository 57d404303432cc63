package server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the HTTP stand-in: the news count of www.messenger.example
 * (/api/v1/notices/countsince?platform=...&amp;datetime=yyyy-MM-dd HH:mm:ss): how many of the
 * notices on the news page the HTTP stand-in serves (/notices/, each dated by its
 * {@code <time datetime>}) are newer than the time given, as {"unreadNotices":n}. A request without
 * a readable time is refused.
 */
final class Notices {

    static final String HOST = "www.messenger.example";
    private static final Pattern DATED = Pattern.compile("<time datetime=\"([^\"]+)\"");

    private Notices() {}

    static void countSince(HttpExchange exchange) throws IOException {
        String since = null;
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("datetime=")) {
                since = URLDecoder.decode(pair.substring("datetime=".length()), "UTF-8");
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date read = format.parse(String.valueOf(since));
            int unread = 0;
            Matcher notice = DATED.matcher(new String(HttpStandIn.get(HOST, "/notices/index.html"), StandardCharsets.UTF_8));
            while (notice.find()) {
                if (format.parse(notice.group(1)).after(read)) {
                    unread++;
                }
            }
            HttpStandIn.respond(exchange, 200, ("{\"unreadNotices\":" + unread + "}").getBytes(StandardCharsets.UTF_8));
        } catch (ParseException e) {
            HttpStandIn.respond(exchange, 400, "{\"error\":\"datetime\"}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
