package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the HTTP stand-in: the identity service (identity.chat.example, where the setting
 * identity.url points the app's IdentityManager), which can't be had. It takes JSON POSTs under
 * /auth/ and keeps its users: each has an id, devices (an id and a password each), the chat
 * account it signs in with, and an e-mail address. Tokens are JWTs signed with this server's key:
 * the auth token names the user and device, the xmpp token the chat account and its password,
 * and each issue of them is new.
 * register-user (for a country) makes a new user with a new chat account on im.chat.example,
 * or, sent with a user's auth token, a new device of that user; register-legacy-user makes a user
 * of a chat account whose password the chat server confirms; login takes a device's id and
 * password; refresh-token takes an xmpp token this server signed; send-verification-email mails a
 * link (printed, as the SMS stand-in prints its texts) that /auth/verify-email takes, and
 * check-verification-email tells whether it was opened. Facebook's sign-in stand-in signs nobody
 * in, so verify-facebook confirms no token. Wrong input gets 400, an unknown user or a bad
 * password 401; the e-mail and Facebook calls answer {"result":"success"} or "failure".
 */
public final class IdentityService {

    static final String HOST = "identity.chat.example";
    private static final byte[] KEY = "stand-in identity key".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom random = new SecureRandom();

    /** The users, by id. */
    private static final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** The codes of the verification links mailed, to the user and address each was sent for. */
    private static final Map<String, String[]> links = new ConcurrentHashMap<String, String[]>();

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String xmppId;
        final String xmppPassword;
        /** Device passwords, by device id. */
        final Map<String, String> devices = new ConcurrentHashMap<String, String>();
        volatile String email;
        volatile boolean emailVerified;

        User(String xmppId, String xmppPassword) {
            this.xmppId = xmppId;
            this.xmppPassword = xmppPassword;
        }
    }

    private IdentityService() {}

    static void start() {
        for (String call : new String[] {"register-user", "register-legacy-user", "login", "refresh-token",
                "verify-facebook", "send-verification-email", "check-verification-email", "verify-email"}) {
            HttpStandIn.route(HOST, "/auth/" + call, exchange -> handle(exchange, call));
        }
    }

    /** The verification link last mailed to an address, or null: what its owner would open. */
    public static String mailedLink(String address) {
        for (Map.Entry<String, String[]> link : links.entrySet()) {
            if (link.getValue()[1].equals(address)) {
                return "https://" + HOST + "/auth/verify-email?code=" + link.getKey();
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange, String call) throws IOException {
        try {
            if ("verify-email".equals(call)) {
                String query = exchange.getRequestURI().getQuery();
                String[] sent = query == null ? null : links.remove(query.replaceFirst("^code=", ""));
                User user = sent == null ? null : users.get(sent[0]);
                if (user != null && sent[1].equals(user.email)) {
                    user.emailVerified = true;
                }
                HttpStandIn.respond(exchange, user == null ? 404 : 200, null);
                return;
            }
            JSONObject request = new JSONObject(new String(HttpStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            User caller = caller(exchange);
            JSONObject answer = new JSONObject();
            int status = 200;
            switch (call) {
                case "register-user": {
                    String country = request.optString("country");
                    if (!country.matches("[A-Z]{2}")) {
                        status = 400;
                        break;
                    }
                    User user = caller;
                    if (user == null) {
                        user = new User("u" + hex(6) + "@im.chat.example", "p" + hex(8));
                        users.put(user.id, user);
                    }
                    answer = device(user);
                    break;
                }
                case "register-legacy-user": {
                    String xmppId = request.optString("xmpp_id");
                    String password = request.optString("xmpp_pwd");
                    if (!password.isEmpty() && password.equals(ChatServer.accounts().password(xmppId))) {
                        User user = new User(xmppId, password);
                        users.put(user.id, user);
                        answer = device(user);
                    } else {
                        status = 401;
                    }
                    break;
                }
                case "login": {
                    User user = users.get(request.optString("user_id"));
                    String password = user == null ? null : user.devices.get(request.optString("device_id"));
                    if (password != null && password.equals(request.optString("device_no_ver_pwd"))) {
                        answer = tokens(user, request.optString("device_id"));
                    } else {
                        status = 401;
                    }
                    break;
                }
                case "refresh-token": {
                    JSONObject claims = claims(request.optString("xmpp_token"));
                    User user = claims == null ? null : users.get(claims.optString("user_id"));
                    if (user != null && user.devices.containsKey(claims.optString("device_id"))) {
                        answer = tokens(user, claims.optString("device_id"));
                    } else {
                        status = 401;
                    }
                    break;
                }
                default: {
                    if (caller == null) {
                        status = 401;
                        break;
                    }
                    boolean done = false;
                    String email = request.optString("email_account");
                    if ("send-verification-email".equals(call) && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        caller.email = email;
                        caller.emailVerified = false;
                        String code = hex(8);
                        links.put(code, new String[] {caller.id, email});
                        System.out.println("[stand-in mail to " + email + "] Confirm your address: https://" + HOST
                            + "/auth/verify-email?code=" + code);
                        done = true;
                    } else if ("check-verification-email".equals(call)) {
                        done = email.equals(caller.email) && caller.emailVerified;
                    }
                    answer.put("result", done ? "success" : "failure");
                    break;
                }
            }
            HttpStandIn.respond(exchange, status, status == 200 ? answer.toString().getBytes(StandardCharsets.UTF_8) : null);
        } catch (JSONException e) {
            HttpStandIn.respond(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    /** A new device of the user: its password, the chat endpoint and the tokens. */
    private static JSONObject device(User user) throws JSONException {
        String deviceId = UUID.randomUUID().toString();
        String password = hex(8);
        user.devices.put(deviceId, password);
        return tokens(user, deviceId)
            .put("device_no_ver_pwd", password)
            .put("xmpp_endpoint", user.xmppId.substring(user.xmppId.indexOf('@') + 1));
    }

    private static JSONObject tokens(User user, String deviceId) throws JSONException {
        String issued = UUID.randomUUID().toString();
        return new JSONObject()
            .put("auth_token", sign(new JSONObject().put("user_id", user.id).put("device_id", deviceId).put("jti", issued)))
            .put("xmpp_token", sign(new JSONObject().put("user_id", user.id).put("device_id", deviceId)
                .put("xmpp_id", user.xmppId).put("xmpp_pwd", user.xmppPassword).put("jti", issued)));
    }

    /** The user of the request's bearer token, or null. */
    private static User caller(HttpExchange exchange) {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject claims = bearer == null ? null : claims(bearer.replaceFirst("^Bearer ", ""));
        User user = claims == null ? null : users.get(claims.optString("user_id"));
        return user != null && user.devices.containsKey(claims.optString("device_id")) ? user : null;
    }

    private static String sign(JSONObject claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String signed = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + base64.encodeToString(mac(signed));
    }

    /** The claims of a token this server signed, or null. */
    private static JSONObject claims(String token) {
        String[] parts = token.split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(mac(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) {
                return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException | JSONException e) {
            // not a token of this server
        }
        return null;
    }

    private static byte[] mac(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", random.nextInt(256)));
        }
        return hex.toString();
    }
}
