/*
 * Requests under /twitter/ are routed by their remaining path. OAuth fields from the form body are
 * merged with Authorization header fields, and the header wins on a clash. The flow is request
 * token, then authorize, then access token: authorize creates a verifier for a known request
 * token, and access token consumes that verifier once. One counter numbers both request and access
 * tokens, so the first pass yields request-1 and then access-2. Posting a status requires an
 * issued access token, and the static statuses list lets other code read what was posted.
 */
package com.talvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the tweet service, a sign-in service that can't be reached from here (part of
 * StandInServer). It hands out OAuth 1.0a tokens (request token, a plain authorize page whose link
 * goes back to the callback with a verifier, access token for that verifier), and records and echoes
 * each status posted with an access token it issued. Signatures are not checked.
 */
public final class TwitterStandIn implements HttpHandler {

    /** Every status posted, in order. */
    public static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final int MAX_LENGTH = 140;

    private final Map<String, String> _callbacks = new HashMap<>();
    private final Map<String, String> _verifiers = new HashMap<>();
    private final List<String> _accessTokens = new ArrayList<>();
    private int _count;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/twitter/".length());
        // OAuth parameters come in the Authorization header, or as form fields.
        Map<String, String> oauth = query(new String(readAll(exchange.getRequestBody()), "UTF-8"));
        oauth.putAll(oauthParams(exchange));
        String token = oauth.get("oauth_token");
        if (path.equals("oauth/request_token")) {
            String requestToken = "request-" + (++_count);
            _callbacks.put(requestToken, oauth.get("oauth_callback"));
            text(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + requestToken
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("oauth/authorize")) {
            String requestToken = query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
            String callback = _callbacks.get(requestToken);
            if (callback == null) {
                text(exchange, 401, "unknown request token");
                return;
            }
            String verifier = "verifier-" + requestToken;
            _verifiers.put(requestToken, verifier);
            String link = callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
            StandInServer.send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Authorize the app</h1>"
                    + "<p><a href=\"" + link + "\">Sign in as @listener</a></p></body></html>").getBytes("UTF-8"));
        } else if (path.equals("oauth/access_token")) {
            if (token == null || !_verifiers.containsKey(token) || !_verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
                text(exchange, 401, "invalid verifier");
                return;
            }
            _verifiers.remove(token);
            String accessToken = "access-" + (++_count);
            _accessTokens.add(accessToken);
            text(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=secret-" + accessToken
                    + "&user_id=" + _count + "&screen_name=listener");
        } else if (path.equals("1.1/statuses/update.json")) {
            String status = oauth.get("status");
            if (token == null || !_accessTokens.contains(token)) {
                json(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            } else if (status == null || status.isEmpty() || status.length() > MAX_LENGTH) {
                json(exchange, 403, "{\"errors\":[{\"code\":186,\"message\":\"Status is empty or over " + MAX_LENGTH + " characters.\"}]}");
            } else {
                // The real service rejects a status identical to a recent one from the same
                // account, but this stub accepts repeats. The reply id is the list size rather
                // than a large service-generated id.
                statuses.add(status);
                String createdAt = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
                json(exchange, 200, "{\"created_at\":\"" + createdAt + "\",\"id\":" + statuses.size() + ",\"id_str\":\""
                        + statuses.size() + "\",\"text\":" + org.json.JSONObject.quote(status)
                        + ",\"user\":{\"id\":1,\"screen_name\":\"listener\",\"name\":\"Listener\"}}");
            }
        } else {
            text(exchange, 404, "not found");
        }
    }

    private static Map<String, String> oauthParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
            }
        }
        return params;
    }

    static Map<String, String> query(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        StandInServer.send(exchange, status, "text/plain; charset=utf-8", body.getBytes("UTF-8"));
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        StandInServer.send(exchange, status, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }
}
