/*
 * Wraps the server's JSON API for the phone. request and putBytes both go through send, which
 * opens one HttpURLConnection per call, sets the headers, writes an optional body and turns the
 * reply into a JSONObject or an ApiException. listComputers, closeTransfer and transferPayload are
 * thin calls on top of request. The instance holds only its final base URL, token and user agent,
 * and each call opens and disconnects its own connection.
 */
package sync;

import com.renlevo.dragy.ApiException;
import com.renlevo.dragy.RemoteComputer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Dragy API at origin + "/api/v1", called with the phone's bearer token. An HTTP error becomes
 * an ApiException with the reply's error code; no answer at all becomes status 0.
 */
public final class ApiClient {
    public final String base;
    public final String token;
    public final String userAgent;

    public ApiClient(String origin, String token, String appVersion) {
        // Every path is appended to this, so paths must start with a slash; for example "/devices"
        // gives origin + "/api/v1/devices".
        this.base = origin + "/api/v1";
        this.token = token;
        this.userAgent = "Dragy-Android/" + appVersion;
    }

    public JSONObject request(String method, String path, JSONObject body) throws ApiException {
        // A null body sends no payload at all (see send). JSON calls get a fixed 30-second read
        // timeout, while putBytes takes its timeout from the caller.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return send(method, path, bytes, "application/json", null, 30_000);
    }

    public JSONObject putBytes(String method, String path, byte[] body, String contentType, String checksum,
            int timeoutMs) throws ApiException {
        return send(method, path, body, contentType, checksum, timeoutMs);
    }

    /** The account's computers; the phone itself and other devices are left out. */
    public List<RemoteComputer> listComputers() throws ApiException {
        JSONArray devices = request("GET", "/devices", null).optJSONArray("devices");
        List<RemoteComputer> computers = new ArrayList<>();
        // A reply without a devices array leaves devices null, so the loop ends at once and the
        // list is empty.
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            // Entries that are not objects, or whose kind is not exactly "computer", are skipped.
            // A missing id or publicKey becomes an empty string through optString.
            if (device == null || !"computer".equals(device.optString("kind"))) continue;
            RemoteComputer computer = new RemoteComputer();
            computer.id = device.optString("id");
            computer.publicKey = device.optString("publicKey");
            computers.add(computer);
        }
        return computers;
    }

    /** Ends a transfer that was never completed; the server drops what it holds of it. */
    public void closeTransfer(String transferId) throws ApiException {
        request("POST", "/transfers/" + transferId + "/close", null);
    }

    /** The state of each listed transfer, by id, with each recipient's answer. */
    public JSONObject transferPayload(List<String> transferIds) throws ApiException {
        try {
            // The JSONException catch covers building the request body; a failure of the call
            // itself arrives as the ApiException from request.
            JSONObject reply = request("POST", "/transfers/states", new JSONObject().put("ids", new JSONArray(transferIds)));
            JSONObject transfers = reply.optJSONObject("transfers");
            // A reply without a transfers object yields an empty object rather than null, so
            // callers can look ids up directly.
            return transfers == null ? new JSONObject() : transfers;
        } catch (JSONException e) {
            throw new ApiException(0, "bad_request", "Couldn’t build the request");
        }
    }

    private JSONObject send(String method, String path, byte[] body, String contentType, String checksum,
            int timeoutMs) throws ApiException {
        HttpURLConnection conn = null;
        // Stays 0 when the connection fails before a response code is read.
        int status = 0;
        try {
            conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer comes back as its own status and, being
            // outside 200 to 299, ends in an ApiException.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("user-agent", userAgent);
            if (token != null) conn.setRequestProperty("authorization", "Bearer " + token);
            if (checksum != null) conn.setRequestProperty("x-content-sha256", checksum);
            if (body != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends the body without buffering it inside the
                // connection, with the length taken from body.length.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("content-type", contentType);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
            }
            status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null;
            // readAll turns null into "".
            String text = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            JSONObject reply;
            try {
                // An empty or blank body counts as an empty object, so an answer with no content
                // still succeeds.
                reply = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                // An unparsable body is an error only on success. On a failing status the reply
                // falls back to empty, so the defaults below apply.
                if (status >= 200 && status < 300) throw new ApiException(status, "bad_reply", "Unexpected reply");
                reply = new JSONObject();
            }
            if (status >= 200 && status < 300) return reply;
            // The error code and message come from the reply when it has them; a bare 404 gives
            // code "http_404" and a message ending "answered 404".
            throw new ApiException(status, reply.optString("error", "http_" + status),
                reply.optString("message", "Dragy answered " + status));
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            // Refused connections and connect or read timeouts all arrive here as IOException and
            // become status 0 with code "network".
            throw new ApiException(0, "network", "Can’t reach Dragy");
        } finally {
            // Runs on every path, including thrown errors, so no connection outlives the call.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        // getErrorStream gives null when there is no error body.
        if (stream == null) return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports its end. The reply is decoded as UTF-8 whatever
            // charset it declares.
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString("UTF-8");
        }
    }
}
