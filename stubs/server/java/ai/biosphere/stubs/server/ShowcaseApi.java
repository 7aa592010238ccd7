// Stand-in server (stubs/server), not part of the app: the showcase's auth portal (/api/...) and a
// stand-in of the Google sign-in, which signs everyone in as one test Google account.
package ai.biosphere.stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.biosphere.stubs.server.Call.Fail;

/** Accounts with bearer tokens, their entries and the entries' attachments, on stored data. */
final class ShowcaseApi {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern ATTACHMENTS = Pattern.compile("/api/entries/([^/]+)/attachments");
    private static final Pattern DOCUMENT = Pattern.compile("/api/attachments/([^/]+)");
    private static final String GOOGLE_ACCOUNT = "google.user@biosphere.test";

    private record User(String email, String password) {
    }

    private record Entry(String id, User owner, String kind, JSONObject data, long created) {
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("kind", kind).put("data", data).put("created", created);
        }
    }

    private record Attachment(String id, Entry entry, String name, String type, byte[] bytes) {
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("type", type).put("size", bytes.length);
        }
    }

    private record GoogleCode(String challenge, String email, Instant expires) {
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Attachment> attachments = new LinkedHashMap<>();
    private final Map<String, GoogleCode> codes = new HashMap<>();
    private int lastId;

    void handle(Call call) throws JSONException {
        switch (call.method + " " + call.path) {
            case "POST /api/auth/mobile/register" -> {
                JSONObject body = call.json();
                String email = body.optString("email").trim();
                if (!EMAIL.matcher(email).matches()) throw new Fail(400, "Enter a valid email address.");
                if (body.optString("password").length() < 8) throw new Fail(400, "The password needs at least 8 characters.");
                if (users.containsKey(email.toLowerCase(Locale.ROOT))) throw new Fail(409, "An account with this email already exists.");
                User user = new User(email, body.optString("password"));
                users.put(email.toLowerCase(Locale.ROOT), user);
                signIn(call, user);
            }
            case "POST /api/auth/mobile/login" -> {
                JSONObject body = call.json();
                User user = users.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
                if (user == null || user.password == null || !user.password.equals(body.optString("password"))) {
                    throw new Fail(401, "Wrong email or password.");
                }
                signIn(call, user);
            }
            case "GET /api/auth/google/start" -> {
                String challenge = call.query("mobile_challenge");
                if (challenge == null || !challenge.matches("[0-9a-f]{64}")) {
                    throw new Fail(400, "mobile_challenge must be 64 lowercase hex characters.");
                }
                String hint = call.query("login_hint");
                // Unlike a real Google sign-in, no Google page or credentials are involved: a
                // well-formed login_hint is taken as the signed-in address as it stands, any other
                // hint falls back to the fixed test account, and the app is redirected with a code
                // straight away.
                String email = hint != null && EMAIL.matcher(hint).matches() ? hint : GOOGLE_ACCOUNT;
                String code = Call.randomHex(32);
                codes.put(code, new GoogleCode(challenge, email, Instant.now().plus(Duration.ofMinutes(10))));
                call.redirect("biosphere://oauth?code=" + code);
            }
            case "POST /api/auth/mobile/exchange" -> {
                JSONObject body = call.json();
                // The code is taken out first, so it is used up whether or not the exchange succeeds.
                GoogleCode code = codes.remove(body.optString("code"));
                if (code == null || code.expires.isBefore(Instant.now())) throw new Fail(400, "Unknown, used or expired sign-in code.");
                if (!Call.sha256Hex(body.optString("verifier").getBytes(StandardCharsets.UTF_8)).equals(code.challenge)) {
                    throw new Fail(401, "The verifier does not match this sign-in.");
                }
                signIn(call, users.computeIfAbsent(code.email.toLowerCase(Locale.ROOT), key -> new User(code.email, null)));
            }
            default -> authed(call);
        }
    }

    private void authed(Call call) throws JSONException {
        String authorization = call.header("Authorization");
        User user = authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7).trim()) : null;
        if (user == null) throw new Fail(401, "Sign in first.");
        switch (call.method + " " + call.path) {
            case "POST /api/auth/logout" -> {
                tokens.remove(authorization.substring(7).trim());
                call.json(200, new JSONObject());
            }
            case "GET /api/state" -> {
                JSONArray list = new JSONArray();
                for (Entry entry : entries.values()) if (entry.owner == user) list.put(entry.json());
                call.json(200, new JSONObject().put("account", new JSONObject().put("email", user.email)).put("entries", list));
            }
            case "POST /api/entries" -> {
                JSONObject body = call.json();
                String kind = body.optString("kind");
                if (!kind.equals("appointment") && !kind.equals("record") && !kind.equals("intake")) {
                    throw new Fail(400, "kind must be appointment, record or intake.");
                }
                JSONObject data = body.optJSONObject("data");
                if (data == null) throw new Fail(400, "data must be an object.");
                Entry entry = new Entry(String.valueOf(++lastId), user, kind, data, System.currentTimeMillis());
                entries.put(entry.id, entry);
                call.json(200, entry.json());
            }
            default -> files(call, user);
        }
    }

    private void files(Call call, User user) throws JSONException {
        Matcher list = ATTACHMENTS.matcher(call.path);
        Matcher document = DOCUMENT.matcher(call.path);
        if (list.matches()) {
            Entry entry = entries.get(list.group(1));
            if (entry == null || entry.owner != user) throw new Fail(404, "Entry not found.");
            if (call.method.equals("POST")) {
                if (call.body.length == 0) throw new Fail(400, "The file is empty.");
                String name = call.query("name") != null && !call.query("name").isBlank() ? call.query("name") : "document";
                String type = call.header("Content-Type") != null ? call.header("Content-Type") : "application/octet-stream";
                Attachment attachment = new Attachment(String.valueOf(++lastId), entry, name, type, call.body);
                attachments.put(attachment.id, attachment);
                call.json(200, attachment.json());
            } else if (call.method.equals("GET")) {
                JSONArray items = new JSONArray();
                for (Attachment attachment : attachments.values()) if (attachment.entry == entry) items.put(attachment.json());
                call.json(200, new JSONObject().put("items", items));
            } else {
                throw new Fail(405, "Method not allowed.");
            }
        } else if (document.matches() && call.method.equals("GET")) {
            Attachment attachment = attachments.get(document.group(1));
            if (attachment == null || attachment.entry.owner != user) throw new Fail(404, "Attachment not found.");
            call.exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"" + attachment.name.replace("\"", "") + "\"");
            call.send(200, attachment.type, attachment.bytes);
        } else {
            throw new Fail(404, "Not found.");
        }
    }

    private void signIn(Call call, User user) throws JSONException {
        String token = Call.randomHex(32);
        tokens.put(token, user);
        call.json(200, new JSONObject().put("token", token));
    }
}
