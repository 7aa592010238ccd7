// Stand-in server (stubs/server), not part of the app: the BioSphere patient API under
// /api/patient/api/v1 and the telemedicine web pages. The AI triage and the risk model are plain
// rule-based stand-ins, not the real services.
package ai.biosphere.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ai.biosphere.stubs.server.Call.Fail;

/** The patient API on stored data. One instance holds one run's data; reset makes a new one. */
final class PatientApi {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Set<String> VITAL_TYPES = Set.of("heart_rate", "spo2", "blood_pressure", "steps", "sleep", "temperature");
    private static final Set<String> LIST_FIELDS = Set.of("chronic_conditions", "medications", "allergies");
    private static final String[] PROFILE_FIELDS = {"full_name", "age", "sex", "height_cm", "weight_kg", "email", "phone",
        "date_of_birth", "country", "city", "blood_group", "chronic_conditions", "medications", "allergies",
        "emergency_contact_name", "emergency_contact_phone"};
    private static final String[] QUESTIONS = {"",
        "When did it start, and is it getting better or worse?",
        "How bad is it on a scale from 0 to 10?",
        "Do you have any other symptoms, such as fever, shortness of breath or dizziness?",
        "Do you have any long-term conditions, or do you take regular medicines?"};
    private static final String[] EMERGENCY_WORDS = {"chest pain", "can't breathe", "cannot breathe", "unable to breathe",
        "not breathing", "unconscious", "stroke", "seizure", "severe bleeding", "fainted", "passed out", "suicid", "heart attack",
        "ألم في الصدر", "لا أستطيع التنفس", "إغماء"};
    private static final String[] URGENT_WORDS = {"fever", "shortness of breath", "short of breath", "vomit", "dizz", "bleeding", "blood in",
        "severe", "high temperature", "ضيق التنفس", "دوخة", "حمى", "قيء"};

    private static final class Account {
        final String userId = UUID.randomUUID().toString();
        final String patientId = UUID.randomUUID().toString();
        String email, username, password;
        final JSONObject profile = new JSONObject();
        final Map<String, JSONArray> clinic = new HashMap<>();
        final Set<String> devices = new HashSet<>();
        final Map<String, JSONObject> batches = new HashMap<>();
        final Map<String, JSONObject> signals = new HashMap<>();
        JSONObject summary;

        JSONArray list(String name) {
            return clinic.computeIfAbsent(name, key -> new JSONArray());
        }
    }

    private record Session(Account account, String csrf) {
    }

    private record Expiring(Account account, String label, Instant expires) {
    }

    private record Link(UUID id, Account owner, Account caregiver, String label, Instant created) {
    }

    private static final class Triage {
        final String id = UUID.randomUUID().toString();
        final Account account;
        final Instant created = Instant.now();
        final List<String> messages = new ArrayList<>();
        final Map<String, JSONObject> replies = new HashMap<>();
        String status = "in_progress";
        String urgency = "routine";

        Triage(Account account) {
            this.account = account;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Expiring> resets = new HashMap<>();
    private final Map<String, Expiring> invites = new LinkedHashMap<>();
    private final Map<UUID, Link> links = new LinkedHashMap<>();
    private final Map<String, Triage> triages = new LinkedHashMap<>();
    private final JSONArray outbox = new JSONArray();

    void handle(Call call, String path) throws JSONException {
        switch (call.method + " " + path) {
            case "POST /auth/register" -> register(call);
            case "POST /auth/login" -> login(call);
            case "POST /auth/password-reset/request" -> requestReset(call);
            case "POST /auth/password-reset/confirm" -> confirmReset(call);
            default -> authed(call, path);
        }
    }

    private void authed(Call call, String path) throws JSONException {
        Session session = session(call);
        if (session == null) throw new Fail(401, "Not authenticated");
        if (!Set.of("GET", "HEAD", "OPTIONS").contains(call.method) && !session.csrf.equals(call.header("X-CSRF-Token"))) {
            throw new Fail(403, "CSRF token missing or invalid");
        }
        Account me = session.account;
        switch (call.method + " " + path) {
            case "GET /auth/me" -> call.json(200, identity(me));
            case "POST /auth/logout" -> {
                sessions.values().remove(session);
                call.setCookie("biosphere_auth=; Path=/; Max-Age=0; HttpOnly; SameSite=Lax");
                call.setCookie("biosphere_csrf=; Path=/; Max-Age=0; SameSite=Lax");
                call.json(200, new JSONObject());
            }
            case "GET /profile" -> call.json(200, profile(me));
            case "PUT /profile" -> saveProfile(call, me);
            case "GET /patient/snapshot" -> call.json(200, new JSONObject().put("patientId", me.patientId)
                .put("appointments", me.list("appointments")).put("medications", me.list("medications"))
                .put("records", me.list("records")).put("vitals", me.list("vitals")));
            case "GET /patient/risk-predictions" -> call.json(200, risk(me));
            case "POST /mobile/devices/register" -> {
                String deviceId = call.json().optString("deviceId").trim();
                if (deviceId.isEmpty()) throw new Fail(422, "deviceId is required");
                me.devices.add(deviceId);
                call.json(201, new JSONObject().put("deviceId", deviceId).put("registered", true));
            }
            case "POST /mobile/vitals/batch" -> vitals(call, me);
            case "POST /mobile/signals" -> signal(call, me);
            case "GET /ai/sessions" -> {
                JSONArray items = new JSONArray();
                for (Triage t : triages.values()) {
                    if (t.account == me) items.put(new JSONObject().put("id", t.id).put("status", t.status)
                        .put("urgency", t.urgency).put("turns", t.messages.size()).put("createdAt", t.created.toString()));
                }
                call.json(200, new JSONObject().put("items", items));
            }
            case "POST /ai/sessions" -> {
                Triage t = new Triage(me);
                triages.put(t.id, t);
                call.json(201, new JSONObject().put("id", t.id).put("status", t.status).put("createdAt", t.created.toString()));
            }
            case "GET /parent-care" -> call.json(200, overview(me));
            case "POST /parent-care/invitations" -> invite(call, me);
            case "POST /parent-care/accept" -> accept(call, me);
            case "GET /parent-care/sharing-status" -> call.json(200, new JSONObject().put("enabled", linksOf(me).size() > 0));
            case "PUT /parent-care/summary" -> publish(call, me);
            default -> {
                Matcher turn = Pattern.compile("/ai/sessions/([^/]+)/turn").matcher(path);
                if (call.method.equals("POST") && turn.matches()) {
                    turn(call, me, turn.group(1));
                } else if (call.method.equals("DELETE") && path.startsWith("/parent-care/sharing/")) {
                    revoke(call, me, path.substring("/parent-care/sharing/".length()));
                } else {
                    throw new Fail(404, "Not found");
                }
            }
        }
    }

    // region Accounts and sessions

    private void register(Call call) throws JSONException {
        JSONObject body = call.json();
        String email = body.optString("email").trim();
        String password = body.optString("password");
        if (!EMAIL.matcher(email).matches()) throw new Fail(422, "Enter a valid email address");
        if (password.length() < 8) throw new Fail(422, "The password needs at least 8 characters");
        if (byEmail(email) != null) throw new Fail(409, "An account with this email already exists");
        Account account = create(email, password, null);
        openSession(call, account);
        call.json(201, identity(account));
    }

    private void login(Call call) throws JSONException {
        JSONObject body = call.json();
        String identifier = body.optString("identifier").trim();
        Account found = byEmail(identifier);
        if (found == null) {
            for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(identifier)) found = a;
        }
        if (found == null || !found.password.equals(body.optString("password"))) {
            throw new Fail(401, "Invalid credentials");
        }
        openSession(call, found);
        call.json(200, identity(found));
    }

    private void requestReset(Call call) throws JSONException {
        String email = call.json().optString("email").trim();
        if (!EMAIL.matcher(email).matches()) throw new Fail(422, "Enter a valid email address");
        Account account = byEmail(email);
        if (account != null) {
            String token = Call.randomCode();
            resets.put(token, new Expiring(account, null, Instant.now().plus(Duration.ofMinutes(30))));
            outbox.put(new JSONObject().put("to", account.email).put("subject", "Reset your BioSphere password")
                .put("body", "Enter this code in the app to choose a new password: " + token + " (valid for 30 minutes).")
                .put("token", token).put("sentAt", Instant.now().toString()));
            // A person on the device start reads the mail here (or at /__standin/outbox).
            System.out.println("[stand-in mail] to " + account.email + ": password reset code " + token);
        }
        call.json(200, new JSONObject().put("email_delivery", account != null));
    }

    private void confirmReset(Call call) throws JSONException {
        JSONObject body = call.json();
        String token = body.optString("token").trim().toUpperCase(Locale.ROOT);
        String password = body.optString("password");
        Expiring reset = resets.get(token);
        if (reset == null || reset.expires.isBefore(Instant.now())) throw new Fail(400, "This reset code is invalid or has expired");
        if (password.length() < 8) throw new Fail(422, "The password needs at least 8 characters");
        resets.remove(token);
        reset.account.password = password;
        sessions.values().removeIf(session -> session.account == reset.account);
        call.json(200, new JSONObject().put("detail", "Password updated"));
    }

    JSONArray outbox(String to) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < outbox.length(); i++) {
            JSONObject mail = outbox.getJSONObject(i);
            if (to == null || mail.getString("to").equalsIgnoreCase(to)) items.put(mail);
        }
        return items;
    }

    private Account create(String email, String password, String username) throws JSONException {
        Account account = new Account();
        account.email = email;
        account.password = password;
        String base = username != null ? username : email.substring(0, email.indexOf('@'));
        String name = base;
        for (int n = 2; usernameTaken(name); n++) name = base + n;
        account.username = name;
        account.profile.put("email", email);
        accounts.put(account.userId, account);
        return account;
    }

    private boolean usernameTaken(String name) {
        for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(name)) return true;
        return false;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private void openSession(Call call, Account account) {
        String token = Call.randomHex(32);
        String csrf = Call.randomHex(16);
        sessions.put(token, new Session(account, csrf));
        call.setCookie("biosphere_auth=" + token + "; Path=/; HttpOnly; SameSite=Lax");
        call.setCookie("biosphere_csrf=" + csrf + "; Path=/; SameSite=Lax");
    }

    private Session session(Call call) {
        String token = call.cookie("biosphere_auth");
        return token == null ? null : sessions.get(token);
    }

    private JSONObject identity(Account a) throws JSONException {
        return new JSONObject().put("user_id", a.userId).put("patient_id", a.patientId).put("username", a.username)
            .put("email", a.email)
            .put("profile_complete", !a.profile.optString("full_name").isBlank() && a.profile.opt("age") instanceof Number);
    }

    // endregion

    // region Profile and clinic data

    private JSONObject profile(Account a) throws JSONException {
        JSONObject profile = new JSONObject().put("patient_id", a.patientId);
        for (String field : PROFILE_FIELDS) {
            Object value = a.profile.opt(field);
            profile.put(field, value != null ? value : LIST_FIELDS.contains(field) ? new JSONArray() : JSONObject.NULL);
        }
        return profile;
    }

    private void saveProfile(Call call, Account me) throws JSONException {
        JSONObject body = call.json();
        if (body.optString("full_name").trim().length() < 2) throw new Fail(422, "Full name needs at least 2 characters");
        Object age = body.opt("age");
        if (!(age instanceof Number) || ((Number) age).doubleValue() % 1 != 0 || ((Number) age).intValue() < 1
            || ((Number) age).intValue() > 130) {
            throw new Fail(422, "Age must be a whole number from 1 to 130");
        }
        if (!Set.of("female", "male", "other", "unknown").contains(body.optString("sex"))) {
            throw new Fail(422, "sex must be female, male, other or unknown");
        }
        for (String field : PROFILE_FIELDS) {
            me.profile.put(field, body.has(field) ? body.get(field) : LIST_FIELDS.contains(field) ? new JSONArray() : JSONObject.NULL);
        }
        call.json(200, profile(me));
    }

    /** Seeds accounts: {"accounts":[{email, password?, username?, profile?, appointments?, medications?, records?, vitals?}]}. */
    void seed(JSONObject json) throws JSONException {
        JSONArray list = json.has("accounts") ? json.getJSONArray("accounts") : new JSONArray().put(json);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String email = item.getString("email");
            Account account = byEmail(email);
            if (account == null) account = create(email, item.optString("password", "biosphere123"), item.optString("username", null));
            JSONObject profile = item.optJSONObject("profile");
            if (profile != null) {
                for (String field : PROFILE_FIELDS) if (profile.has(field)) account.profile.put(field, profile.get(field));
            }
            for (String name : List.of("appointments", "medications", "records", "vitals")) {
                if (item.has(name)) account.clinic.put(name, new JSONArray(item.getJSONArray(name).toString()));
            }
        }
    }

    private void vitals(Call call, Account me) throws JSONException {
        JSONObject body = call.json();
        if (!me.devices.contains(body.optString("deviceId"))) throw new Fail(409, "Register this device before uploading vitals");
        String key = body.optString("idempotencyKey");
        if (!key.isEmpty() && me.batches.containsKey(key)) {
            call.json(200, me.batches.get(key));
            return;
        }
        JSONArray records = body.optJSONArray("records");
        if (records == null) throw new Fail(422, "records is required");
        // A record whose id is stored already replaces it (a day's steps are sent again as the day goes on).
        Map<String, Integer> stored = new HashMap<>();
        JSONArray vitals = me.list("vitals");
        for (int i = 0; i < vitals.length(); i++) stored.put(vitals.getJSONObject(i).optString("id"), i);
        int imported = 0;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            String id = record.optString("id");
            double value = record.optDouble("value", Double.NaN);
            if (id.isEmpty() || !VITAL_TYPES.contains(record.optString("type"))
                || !Double.isFinite(value) || instant(record.optString("measuredAt")) == null) continue;
            JSONObject vital = new JSONObject().put("id", id).put("type", record.getString("type")).put("value", value)
                .put("unit", record.optString("unit")).put("measuredAt", record.getString("measuredAt"))
                .put("source", record.optString("source", "device")).put("deviceId", body.getString("deviceId"));
            double secondary = record.optDouble("secondaryValue", Double.NaN);
            if (Double.isFinite(secondary)) vital.put("secondaryValue", secondary);
            Integer at = stored.putIfAbsent(id, vitals.length());
            vitals.put(at == null ? vitals.length() : at, vital);
            imported++;
        }
        JSONObject reply = new JSONObject().put("importedCount", imported).put("skippedCount", records.length() - imported);
        if (!key.isEmpty()) me.batches.put(key, reply);
        call.json(200, reply);
    }

    private void signal(Call call, Account me) throws JSONException {
        Map<String, byte[]> parts = call.multipart();
        String type = text(parts, "signalType");
        if (!Set.of("ecg", "ppg", "imu").contains(type)) throw new Fail(422, "signalType must be ecg, ppg or imu");
        if (text(parts, "deviceId").isBlank()) throw new Fail(422, "deviceId is required");
        byte[] payload = parts.get("payload");
        if (payload == null) throw new Fail(422, "The payload file part is missing");
        String sha256 = text(parts, "sha256");
        if (!sha256.equals(Call.sha256Hex(payload))) throw new Fail(422, "sha256 does not match the payload");
        if (me.signals.containsKey(sha256)) {
            call.json(200, new JSONObject().put("signal", me.signals.get(sha256)).put("deduplicated", true));
            return;
        }
        long samples;
        int channels;
        double rate;
        try {
            samples = Long.parseLong(text(parts, "sampleCount"));
            channels = Integer.parseInt(text(parts, "channelCount"));
            rate = Double.parseDouble(text(parts, "sampleRateHz"));
        } catch (NumberFormatException e) {
            throw new Fail(422, "sampleCount, channelCount and sampleRateHz must be numbers");
        }
        long size;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(payload))) {
            size = in.readAllBytes().length;
        } catch (IOException e) {
            throw new Fail(422, "The payload is not gzip data");
        }
        if (size != samples * channels * 4) {
            throw new Fail(422, "The payload holds " + size + " bytes, expected " + samples * channels * 4);
        }
        JSONObject signal = new JSONObject().put("id", UUID.randomUUID().toString()).put("signalType", type)
            .put("sha256", sha256).put("sampleCount", samples).put("channelCount", channels).put("sampleRateHz", rate)
            .put("deviceId", text(parts, "deviceId")).put("startedAt", text(parts, "startedAt"))
            .put("endedAt", text(parts, "endedAt"));
        me.signals.put(sha256, signal);
        call.json(201, new JSONObject().put("signal", signal).put("deduplicated", false));
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static Instant instant(String text) {
        try {
            return Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // endregion

    // region Stand-in risk model: simple rules on the newest vitals

    private JSONObject risk(Account me) throws JSONException {
        Map<String, JSONObject> latest = new HashMap<>();
        Instant newest = null;
        JSONArray vitals = me.list("vitals");
        for (int i = 0; i < vitals.length(); i++) {
            JSONObject vital = vitals.getJSONObject(i);
            Instant at = instant(vital.optString("measuredAt"));
            if (at == null) continue;
            JSONObject current = latest.get(vital.optString("type"));
            if (current == null || at.isAfter(instant(current.getString("measuredAt")))) latest.put(vital.optString("type"), vital);
            if (newest == null || at.isAfter(newest)) newest = at;
        }
        if (newest == null) throw new Fail(404, "No validated risk predictions yet: no vitals have been recorded");
        Double hr = value(latest, "heart_rate", "value");
        Double sys = value(latest, "blood_pressure", "value");
        Double dia = value(latest, "blood_pressure", "secondaryValue");
        Double spo2 = value(latest, "spo2", "value");
        Double sleep = value(latest, "sleep", "value");
        JSONArray items = new JSONArray();
        JSONArray active = new JSONArray();
        String at = newest.toString();
        if (hr != null) {
            double arrhythmia = Math.abs(hr - 70) / 70;
            JSONArray factor = factors("heart_rate", Math.round(hr) + " bpm", 1.0);
            prediction(items, active, "arrhythmia", arrhythmia, factor, at);
            prediction(items, active, "afib", (hr - 80) / 70, factor, at);
            prediction(items, active, "scd", arrhythmia * 0.5, factor, at);
        }
        if (sys != null) {
            JSONArray factor = factors("blood_pressure", Math.round(sys) + (dia != null ? "/" + Math.round(dia) : "") + " mmHg", 1.0);
            prediction(items, active, "mi", (sys - 110) / 90 + (hr != null && hr > 100 ? 0.1 : 0), factor, at);
            prediction(items, active, "stroke", dia != null ? ((sys - 115) / 70 + (dia - 75) / 50) / 2 : (sys - 115) / 70, factor, at);
        }
        if (spo2 != null) {
            boolean shortSleep = sleep != null && sleep < 6;
            JSONArray factor = factors("spo2", Math.round(spo2) + " %", shortSleep ? 0.8 : 1.0);
            if (shortSleep) factor.put(new JSONObject().put("name", "sleep").put("value", sleep + " h").put("contribution", 0.2));
            prediction(items, active, "sleep_apnea", (96 - spo2) / 8 + (shortSleep ? 0.15 : 0), factor, at);
        }
        JSONArray supported = new JSONArray();
        for (String model : List.of("scd", "mi", "arrhythmia", "afib", "stroke", "sleep_apnea")) supported.put(model);
        return new JSONObject().put("supportedModels", supported).put("activeModels", active)
            .put("connectorConfigured", true).put("items", items);
    }

    private static Double value(Map<String, JSONObject> latest, String type, String key) {
        JSONObject vital = latest.get(type);
        if (vital == null || !vital.has(key) || vital.isNull(key)) return null;
        double value = vital.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? value : null;
    }

    private static JSONArray factors(String name, String value, double contribution) throws JSONException {
        return new JSONArray().put(new JSONObject().put("name", name).put("value", value).put("contribution", contribution));
    }

    private static void prediction(JSONArray items, JSONArray active, String model, double raw, JSONArray factors, String at) throws JSONException {
        double score = Math.round(Math.max(0.01, Math.min(0.99, raw)) * 100) / 100.0;
        String now = Instant.now().toString();
        items.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("modelName", model)
            .put("modelVersion", "standin-rules-1").put("score", score)
            .put("riskLevel", score < 0.34 ? "low" : score < 0.67 ? "moderate" : "high")
            .put("source", "validated_connector").put("reviewStatus", "confirmed").put("calculatedAt", now)
            .put("reviewedAt", now).put("inputQuality", new JSONObject().put("latestMeasuredAt", at)).put("factors", factors));
        active.put(model);
    }

    // endregion

    // region Stand-in AI triage: a fixed interview, urgency from words

    private void turn(Call call, Account me, String id) throws JSONException {
        Triage t = triages.get(id);
        if (t == null || t.account != me) throw new Fail(404, "AI session not found");
        JSONObject body = call.json();
        String clientId = body.optString("client_message_id");
        if (t.replies.containsKey(clientId)) {
            call.json(200, t.replies.get(clientId));
            return;
        }
        String message = body.optString("message").trim();
        if (message.isEmpty()) throw new Fail(422, "The message is empty");
        if (!t.status.equals("in_progress")) throw new Fail(409, "This assessment has ended. Start a new assessment.");
        t.messages.add(message);
        int n = t.messages.size();
        String lower = message.toLowerCase(Locale.ROOT);
        boolean wasUrgent = !t.urgency.equals("routine");
        Matcher severity = Pattern.compile("\\b(10|[0-9])\\b").matcher(lower);
        if (containsAny(lower, EMERGENCY_WORDS)) {
            t.urgency = "emergency";
        } else if (t.urgency.equals("routine") && (containsAny(lower, URGENT_WORDS)
            || (n == 3 && severity.find() && Integer.parseInt(severity.group(1)) >= 8))) {
            t.urgency = "urgent";
        }
        int total = QUESTIONS.length;
        String assistant = null;
        String next = null;
        String mode;
        if (t.urgency.equals("emergency")) {
            t.status = "escalated";
            mode = "emergency";
            assistant = "What you describe could be an emergency. Call your local emergency number now or go to the "
                + "nearest emergency department. Do not wait for this assessment to finish.";
        } else if (n >= total) {
            t.status = "completed";
            mode = "summary";
            assistant = "Assessment complete. Main concern: " + t.messages.get(0) + ". Urgency: " + t.urgency + ". "
                + (t.urgency.equals("urgent") ? "Please see a doctor today; a clinician will review your answers."
                : "Rest, watch how it develops, and book a routine appointment if it does not improve in a few days.");
        } else {
            mode = "interview";
            next = QUESTIONS[n];
            if (t.urgency.equals("urgent") && !wasUrgent) {
                assistant = "Some of what you describe needs a prompt review by a clinician. " + next;
            }
        }
        int completed = Math.min(n, total);
        JSONObject state = new JSONObject().put("turn_number", n).put("status", t.status).put("urgency", t.urgency)
            .put("response_mode", mode).put("next_question", next != null ? next : JSONObject.NULL)
            .put("interview_progress", new JSONObject().put("percent", completed * 100 / total)
                .put("completed", completed).put("total", total))
            .put("safety_reviewed", true).put("clinician_review_required", !t.urgency.equals("routine"));
        JSONObject reply = new JSONObject().put("session_id", t.id)
            .put("assistant_message", assistant != null ? assistant : JSONObject.NULL).put("state", state);
        if (!clientId.isEmpty()) t.replies.put(clientId, reply);
        call.json(200, reply);
    }

    private static boolean containsAny(String text, String[] words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    // endregion

    // region Parent care: a patient shares readings with another account through a code

    private void invite(Call call, Account me) throws JSONException {
        String label = call.json().optString("label").trim();
        String code = Call.randomCode();
        Instant expires = Instant.now().plus(Duration.ofHours(24));
        invites.put(code, new Expiring(me, label.isEmpty() ? me.username : label, expires));
        call.json(201, new JSONObject().put("code", code).put("label", invites.get(code).label()).put("expiresAt", expires.toString()));
    }

    private void accept(Call call, Account me) throws JSONException {
        String code = call.json().optString("code").trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw new Fail(422, "Enter the invitation code");
        Expiring invite = invites.get(code);
        if (invite == null || invite.expires.isBefore(Instant.now())) throw new Fail(404, "Invitation code not found or expired");
        if (invite.account == me) throw new Fail(400, "You cannot accept your own invitation");
        for (Link link : linksOf(me)) {
            if (link.owner == invite.account || link.caregiver == invite.account) throw new Fail(409, "You are already connected");
        }
        invites.remove(code);
        Link link = new Link(UUID.randomUUID(), invite.account, me, invite.label(), Instant.now());
        links.put(link.id, link);
        call.json(201, new JSONObject().put("id", link.id.toString()).put("ownerPatientId", invite.account.patientId)
            .put("label", link.label));
    }

    private void revoke(Call call, Account me, String id) throws JSONException {
        Link link;
        try {
            link = links.get(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            link = null;
        }
        if (link == null || (link.owner != me && link.caregiver != me)) throw new Fail(404, "Sharing not found");
        links.remove(link.id);
        call.json(200, new JSONObject().put("id", id).put("revoked", true));
    }

    private void publish(Call call, Account me) throws JSONException {
        JSONObject body = call.json();
        if (!me.patientId.equals(body.optString("expectedOwner"))) {
            throw new Fail(409, "expectedOwner does not match the signed-in patient");
        }
        JSONObject summary = new JSONObject(body.toString());
        summary.remove("expectedOwner");
        if (!(summary.has("heartRate") || summary.has("oxygen") || summary.has("steps") || summary.has("sleepMinutes"))) {
            throw new Fail(422, "The summary holds no measurement");
        }
        me.summary = summary.put("updatedAt", Instant.now().toString());
        call.json(200, new JSONObject().put("summary", summary));
    }

    private List<Link> linksOf(Account me) {
        List<Link> mine = new ArrayList<>();
        for (Link link : links.values()) if (link.owner == me || link.caregiver == me) mine.add(link);
        return mine;
    }

    private JSONObject overview(Account me) throws JSONException {
        JSONArray sharing = new JSONArray();
        for (Link link : linksOf(me)) {
            boolean owner = link.owner == me;
            Account other = owner ? link.caregiver : link.owner;
            String name = other.profile.optString("full_name");
            JSONObject item = new JSONObject().put("id", link.id.toString())
                .put("label", owner ? link.label : name.isBlank() ? other.username : name)
                .put("role", owner ? "owner" : "caregiver")
                .put("other", new JSONObject().put("patientId", other.patientId).put("username", other.username)
                    .put("email", other.email))
                .put("createdAt", link.created.toString());
            if (other.summary != null) item.put("summary", other.summary);
            sharing.put(item);
        }
        JSONArray pending = new JSONArray();
        for (Map.Entry<String, Expiring> invite : invites.entrySet()) {
            if (invite.getValue().account == me && invite.getValue().expires.isAfter(Instant.now())) {
                pending.put(new JSONObject().put("code", invite.getKey()).put("label", invite.getValue().label())
                    .put("expiresAt", invite.getValue().expires.toString()));
            }
        }
        return new JSONObject().put("patientId", me.patientId).put("sharingEnabled", sharing.length() > 0)
            .put("sharing", sharing).put("invitations", pending).put("summary", me.summary != null ? me.summary : JSONObject.NULL);
    }

    // endregion

    // region Telemedicine pages for the web view

    void page(Call call) throws JSONException {
        if (call.path.equals("/virtual-doctor")) {
            Session session = session(call);
            if (session == null) {
                call.redirect("/login?next=%2Fvirtual-doctor");
                return;
            }
            Account me = session.account;
            JSONArray appointments = me.list("appointments");
            String next = "No video visit is booked yet.";
            for (int i = 0; i < appointments.length(); i++) {
                JSONObject a = appointments.getJSONObject(i);
                if ("scheduled".equalsIgnoreCase(a.optString("status", "scheduled"))) {
                    next = "Next visit: " + escape(a.optString("title")) + " at " + escape(a.optString("startsAt"));
                    break;
                }
            }
            call.html(200, "<!doctype html><html><head><meta charset=\"utf-8\"><title>Virtual doctor</title></head><body>"
                + "<div class=\"v12-shell\"><div class=\"v12-stage\"><main class=\"v12-content\"><h1>Virtual doctor</h1>"
                + "<p>Signed in as " + escape(me.username) + ".</p><p>" + next + "</p>"
                + "<div class=\"v12-video-stage\">Waiting for your clinician to join the video call.</div>"
                + "</main></div></div></body></html>");
            return;
        }
        String target = call.query("next") != null && call.query("next").startsWith("/") ? call.query("next") : "/virtual-doctor";
        String error = "";
        if (call.method.equals("POST")) {
            Map<String, String> form = call.form();
            String identifier = form.getOrDefault("identifier", "").trim();
            Account found = byEmail(identifier);
            if (found == null) for (Account a : accounts.values()) if (a.username.equalsIgnoreCase(identifier)) found = a;
            if (found != null && found.password.equals(form.get("password"))) {
                openSession(call, found);
                call.redirect(target);
                return;
            }
            error = "<p>Incorrect email, username or password.</p>";
        }
        call.html(error.isEmpty() ? 200 : 401, "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
            + "<body><h1>Sign in to BioSphere</h1>" + error + "<form method=\"post\" action=\"/login?next=" + escape(target) + "\">"
            + "<input name=\"identifier\" placeholder=\"Email or username\"><input name=\"password\" type=\"password\">"
            + "<button type=\"submit\">Sign in</button></form></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // endregion
}
