// Stand-in server (stubs/server), not part of the app: the BioSphere patient API, the showcase's auth
// portal with its Google sign-in, and the telemedicine page can't be had here, so this one in-process
// server (the JDK's com.sun.net.httpserver) plays all three on 127.0.0.1 for the device start and the tests.
package ai.biosphere.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the stand-in once per JVM and points the app's three URL settings at it. The test-facing
 * members reach the running server over HTTP (/__standin/...), so they work from any class loader.
 */
public final class StandInServer {
    static final String PATIENT_PREFIX = "/api/patient/api/v1";
    private static final String ORIGIN_PROPERTY = "biosphere.standin.origin";
    private static final String SEED_PROPERTY = "biosphere.standin.seed";

    private static HttpServer server;
    private static final Object LOCK = new Object();
    private static PatientApi patient = new PatientApi();
    private static ShowcaseApi showcase = new ShowcaseApi();

    private StandInServer() {
    }

    /** Starts the server (or finds the one already running in this JVM) and returns its origin. */
    public static synchronized String start() {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin == null || !alive(origin)) {
            origin = listen();
            System.setProperty(ORIGIN_PROPERTY, origin);
            try {
                loadSeedProperty();
            } catch (JSONException e) {
                throw new IllegalArgumentException("Bad seed file", e);
            }
        }
        System.setProperty("biosphere.patientApi", origin + PATIENT_PREFIX);
        System.setProperty("biosphere.telemedPortal", origin);
        System.setProperty("biosphere.authPortal", origin);
        return origin;
    }

    /** Forgets all stored data; the seed file named by -Dbiosphere.standin.seed is loaded again. */
    public static void reset() {
        control("POST", "/__standin/reset", "");
    }

    /** Creates accounts (when missing) and sets their clinic data; see PatientApi.seed for the shape. */
    public static void seed(String json) {
        control("POST", "/__standin/seed", json);
    }

    public static void seedFile(String path) {
        try {
            seed(Files.readString(Paths.get(path)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read seed file " + path, e);
        }
    }

    /** Every mail the server sent, oldest first: {"to","subject","body","token","sentAt"}. */
    public static JSONArray outbox() {
        return items(control("GET", "/__standin/outbox", null));
    }

    /** The last password-reset token mailed to this address, or null. */
    public static String lastResetToken(String email) {
        JSONArray items = items(control("GET", "/__standin/outbox?to=" + URLEncoder.encode(email, StandardCharsets.UTF_8), null));
        return items.length() == 0 ? null : items.optJSONObject(items.length() - 1).optString("token", null);
    }

    private static JSONArray items(String reply) {
        try {
            return new JSONObject(reply).getJSONArray("items");
        } catch (JSONException e) {
            throw new IllegalStateException("Stand-in server outbox: " + reply, e);
        }
    }

    private static String listen() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server cannot listen", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            Call call = new Call(exchange);
            boolean showcaseCall = call.path.startsWith("/api/") && !call.path.startsWith(PATIENT_PREFIX + "/");
            try {
                synchronized (LOCK) {
                    route(call);
                }
            } catch (Call.Fail fail) {
                call.error(fail.status, showcaseCall ? "error" : "detail", fail.getMessage());
            } catch (JSONException | RuntimeException error) {
                call.error(500, showcaseCall ? "error" : "detail", "Stand-in server error: " + error);
            }
        });
        // The dispatcher thread takes the daemon flag of the thread that starts it, so a finished
        // run is not held open by the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void route(Call call) throws JSONException {
        String path = call.path;
        if (path.startsWith("/__standin/")) {
            control(call);
        } else if (path.startsWith(PATIENT_PREFIX + "/")) {
            patient.handle(call, path.substring(PATIENT_PREFIX.length()));
        } else if (path.startsWith("/api/")) {
            showcase.handle(call);
        } else if (path.equals("/virtual-doctor") || path.startsWith("/login")) {
            patient.page(call);
        } else {
            throw new Call.Fail(404, "Not found");
        }
    }

    private static void control(Call call) throws JSONException {
        switch (call.method + " " + call.path) {
            case "POST /__standin/reset" -> {
                patient = new PatientApi();
                showcase = new ShowcaseApi();
                loadSeedProperty();
                call.json(200, new JSONObject());
            }
            case "POST /__standin/seed" -> {
                patient.seed(new JSONObject(new String(call.body, StandardCharsets.UTF_8)));
                call.json(200, new JSONObject());
            }
            case "GET /__standin/outbox" -> call.json(200, new JSONObject().put("items", patient.outbox(call.query("to"))));
            default -> throw new Call.Fail(404, "Not found");
        }
    }

    private static void loadSeedProperty() throws JSONException {
        String file = System.getProperty(SEED_PROPERTY);
        if (file == null || file.isBlank()) return;
        try {
            patient.seed(new JSONObject(Files.readString(Paths.get(file))));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read seed file " + file, e);
        }
    }

    private static boolean alive(String origin) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/__standin/outbox").openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(2000);
            boolean ok = connection.getResponseCode() == 200;
            connection.disconnect();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    private static String control(String method, String path, String body) {
        String origin = start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (stream != null) try (stream) {
                stream.transferTo(reply);
            }
            connection.disconnect();
            String text = reply.toString(StandardCharsets.UTF_8);
            if (status >= 400) throw new IllegalStateException("Stand-in server " + path + ": HTTP " + status + " " + text);
            return text;
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server unreachable at " + origin, e);
        }
    }
}
