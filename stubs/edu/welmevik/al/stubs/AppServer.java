/*
 * Serves HTTP requests on the loopback port from data held in memory. handle reads the body,
 * treating an empty body as {}, and passes it to call; a body that is not JSON becomes a 400 reply
 * and any RuntimeException becomes a 500. call builds its route key from the method, the first
 * path segment and a trailing "/" when more segments follow, so "activities/3/" matches "DELETE
 * activities/". Registration, login, token refresh and password reset answer without a token;
 * every other route first needs an unexpired "Bearer" access token, and a refresh token works only
 * once. call and windowsOf are synchronized, so the four HTTP threads and tests that call in
 * directly share the maps one at a time.
 */
package edu.welmevik.al.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, which cannot be had: a small working replacement that keeps
 * its data in memory. It holds accounts and tokens, each user's activities and the sensor data
 * windows the app sends, trains a decision tree on the labelled windows, draws reports as PNG
 * charts and decides custom prompts. Every answer but a chart is JSON; errors come as
 * {"errors": {"field": ["message"]}}. It listens on this machine's loopback address only.
 */
public class AppServer {

    public static final String TOKEN_TYPE = "Bearer";

    /* The names of the 16 values of each sample, in the order the model's features use. */
    public static final String[] SENSOR_VALUE_NAMES = {"yaw", "pitch", "roll",
            "rotation_rate_x", "rotation_rate_y", "rotation_rate_z",
            "user_acceleration_x", "user_acceleration_y", "user_acceleration_z",
            "latitude", "longitude", "altitude", "course", "speed",
            "horizontal_accuracy", "vertical_accuracy"};

    private static final String[][] REPORTS = {
            {"activities", "Windows per reported activity"},
            {"unlabelled", "Unlabelled windows per reason"}};

    /** A reply: its status code, content type and body. */
    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    static class Window {
        JSONObject received;
        String reportedActivity;
        String reasonForNoReportedActivity;
        double[] means = new double[SENSOR_VALUE_NAMES.length];
    }

    private static class AccessToken {
        final User user;
        final long expiryMillis;

        AccessToken(User user, long expiryMillis) {
            this.user = user;
            this.expiryMillis = expiryMillis;
        }
    }

    private static class User {
        String email, passwordHash, salt, firstName, lastName;
        final Map<Integer, String> activities = new HashMap<>();
        final List<Window> windows = new ArrayList<>();
        long lastPromptOrAnswerMillis = 0;
        JSONObject model;
    }

    private final HttpServer http;
    private final long accessTokenLifetimeMillis;
    private final long promptIntervalMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private int nextActivityID = 1;

    /**
     * Starts the server on the loopback address. An access token expires after its lifetime; a
     * custom prompt is due when the server has asked for none and the user has answered none for
     * longer than the prompt interval.
     */
    public AppServer(int port, long accessTokenLifetimeMillis, long promptIntervalMillis) throws IOException {
        this.accessTokenLifetimeMillis = accessTokenLifetimeMillis;
        this.promptIntervalMillis = promptIntervalMillis;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            String text = bytes.toString(StandardCharsets.UTF_8).trim();
            reply = call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException e) {
            reply = error(400, "body", "The request is not valid JSON.");
        } catch (RuntimeException e) {
            reply = error(500, "server", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Answers one call: the method, the path below the server's root ("activities/3/"), the JSON
     * body and the Authorization header (null when there is none).
     */
    public synchronized Reply call(String method, String path, JSONObject body, String authorization) throws JSONException {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        String call = method + " " + parts[0] + (parts.length > 1 ? "/" : "");
        switch (call) {
            case "POST users":
                return register(body);
            case "POST token":
                return login(body);
            case "POST token/":
                User refreshed = parts[1].equals("refresh") ? refreshTokens.remove(body.optString("refresh_token")) : null;
                return refreshed == null ? error(401, "refresh_token", "The refresh token is not valid.") : json(200, issueTokens(refreshed));
            case "POST password_reset":
                // No mail is sent: the request is printed.
                System.out.println("Password reset requested for " + body.optString("email"));
                return json(200, new JSONObject());
            default:
                break;
        }
        User user = authenticate(authorization);
        if (user == null) {
            return error(401, "authorization", "The credentials are missing, unknown or expired.");
        }
        switch (call) {
            case "GET user":
                return json(200, new JSONObject().put("first_name", user.firstName)
                        .put("last_name", user.lastName).put("email", user.email));
            case "GET activities":
                JSONArray activities = new JSONArray();
                for (Map.Entry<Integer, String> activity : new TreeMap<>(user.activities).entrySet()) {
                    activities.put(new JSONObject().put("id", activity.getKey()).put("name", activity.getValue()));
                }
                return json(200, activities);
            case "POST activities":
                return addActivity(user, body.optString("name"));
            case "DELETE activities/":
                return user.activities.remove(parseID(parts[1])) == null
                        ? error(404, "activity", "There is no such activity.") : json(200, new JSONObject());
            case "GET reports":
                JSONArray reports = new JSONArray();
                for (String[] report : REPORTS) {
                    reports.put(new JSONObject().put("id", report[0]).put("name", report[1]));
                }
                return json(200, reports);
            case "GET reports/":
                return report(user, parts[1]);
            case "GET model":
                return model(user, user.model == null);
            case "POST model":
                return model(user, true);
            case "POST sensor_data":
                return addWindow(user, body);
            case "GET custom_prompt":
                boolean prompt = user.lastPromptOrAnswerMillis == 0
                        || System.currentTimeMillis() - user.lastPromptOrAnswerMillis > promptIntervalMillis;
                if (prompt) {
                    user.lastPromptOrAnswerMillis = System.currentTimeMillis();
                }
                return json(200, new JSONObject().put("prompt", prompt));
            default:
                return error(404, "url", "There is no such call.");
        }
    }

    /** The windows received from this user, as they were sent. */
    public synchronized List<JSONObject> windowsOf(String email) {
        List<JSONObject> windows = new ArrayList<>();
        for (Window window : users.get(email).windows) {
            windows.add(window.received);
        }
        return windows;
    }

    private Reply register(JSONObject body) throws JSONException {
        for (String field : new String[]{"email", "password", "first_name", "last_name"}) {
            if (body.optString(field).trim().isEmpty()) {
                return error(400, field, "This field is required.");
            }
        }
        String email = body.getString("email").trim().toLowerCase();
        if (users.containsKey(email)) {
            return error(400, "email", "A user with this email address already exists.");
        }
        User user = new User();
        user.email = email;
        user.salt = newToken();
        user.passwordHash = hash(user.salt, body.getString("password"));
        user.firstName = body.getString("first_name");
        user.lastName = body.getString("last_name");
        users.put(email, user);
        return json(201, new JSONObject());
    }

    private Reply login(JSONObject body) throws JSONException {
        User user = users.get(body.optString("email").trim().toLowerCase());
        if (user == null || !user.passwordHash.equals(hash(user.salt, body.optString("password")))) {
            return error(401, "credentials", "The username or password is incorrect.");
        }
        return json(200, issueTokens(user));
    }

    private JSONObject issueTokens(User user) throws JSONException {
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, new AccessToken(user, System.currentTimeMillis() + accessTokenLifetimeMillis));
        refreshTokens.put(refreshToken, user);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("token_type", TOKEN_TYPE);
    }

    private User authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith(TOKEN_TYPE + " ")) {
            return null;
        }
        String token = authorization.substring(TOKEN_TYPE.length() + 1);
        AccessToken accessToken = accessTokens.get(token);
        if (accessToken == null || accessToken.expiryMillis < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return accessToken.user;
    }

    private Reply addActivity(User user, String name) throws JSONException {
        if (name.trim().isEmpty()) {
            return error(400, "name", "The name of the activity may not be blank.");
        }
        for (String existing : user.activities.values()) {
            if (existing.equalsIgnoreCase(name)) {
                return error(400, "name", "This activity exists already.");
            }
        }
        int id = nextActivityID++;
        user.activities.put(id, name);
        return json(201, new JSONObject().put("activity_id", id));
    }

    private Reply addWindow(User user, JSONObject body) throws JSONException {
        JSONArray samples = body.optJSONArray("sensor_data");
        if (samples == null || samples.length() == 0 || body.optString("data_time").isEmpty()) {
            return error(400, "sensor_data", "A window needs its data time and at least one sample.");
        }
        Window window = new Window();
        window.received = body;
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.optJSONObject(i);
            for (int v = 0; v < SENSOR_VALUE_NAMES.length; v++) {
                double value = sample == null ? Double.NaN : sample.optDouble(SENSOR_VALUE_NAMES[v]);
                if (Double.isNaN(value)) {
                    return error(400, "sensor_data", "Sample " + i + " lacks the value " + SENSOR_VALUE_NAMES[v] + ".");
                }
                window.means[v] += value / samples.length();
            }
        }
        window.reportedActivity = body.isNull("reported_activity") ? null : body.getString("reported_activity");
        window.reasonForNoReportedActivity = body.isNull("reason_for_no_reported_activity")
                ? null : body.getString("reason_for_no_reported_activity");
        user.windows.add(window);
        if (window.reportedActivity != null) {
            user.lastPromptOrAnswerMillis = System.currentTimeMillis();
        }
        return json(201, new JSONObject());
    }

    private Reply model(User user, boolean train) throws JSONException {
        if (train) {
            JSONObject rootNode = DecisionTreeTrainer.train(user.windows);
            if (rootNode == null) {
                return error(404, "model", "There are no labelled windows to train a model on yet.");
            }
            String creationTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            user.model = new JSONObject().put("tree", new JSONObject()
                    .put("creationTime", creationTime).put("rootNode", rootNode));
        }
        return json(200, new JSONObject().put("model", user.model));
    }

    private Reply report(User user, String id) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Window window : user.windows) {
            String key = id.equals("activities") ? window.reportedActivity : window.reasonForNoReportedActivity;
            if (key != null && (id.equals("activities") || window.reportedActivity == null)) {
                counts.merge(key, 1, Integer::sum);
            }
        }
        for (String[] report : REPORTS) {
            if (report[0].equals(id)) {
                return new Reply(200, "image/png", ReportChart.draw(report[1], counts));
            }
        }
        return error(404, "report", "There is no such report.");
    }

    private static Integer parseID(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return new java.math.BigInteger(1, digest).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String field, String message) {
        try {
            return json(status, new JSONObject().put("errors", new JSONObject().put(field, new JSONArray().put(message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
