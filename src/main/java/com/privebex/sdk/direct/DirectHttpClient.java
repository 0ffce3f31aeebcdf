/*
 * Runs one blocking HTTP exchange per call against config.apiBaseUrl plus path and turns every
 * outcome into a Response. Each request carries the client id and, when the session store holds
 * one, the stored JWT as a bearer token; POST bodies are sent as UTF-8 JSON. The response body is
 * always parsed into a JSONObject, which is empty when the body is absent or is not JSON, so
 * callers can read fields without null checks. ok() and errorCode classify the result, and
 * retryable marks 5xx statuses and network failures.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.config.DirectSdkConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Synchronous JSON calls to the game-center server; callers run it on MainThreadExecutor.io. */
public final class DirectHttpClient {

    /**
     * Used as both the connect timeout and the read timeout, so a silent server can hold a call
     * for up to 15 s in each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    private final DirectSdkConfig config;
    private final DirectSessionStore session;

    public static final class Response {
        public final int status;
        public final JSONObject body;
        /** "" on 2xx, else the body's errorCode, else HTTP_status; NETWORK_* on IO failures. */
        public final String errorCode;
        /**
         * True for 5xx statuses and for timeouts and other IO failures; false for 2xx, 3xx and
         * 4xx.
         */
        public final boolean retryable;

        Response(int status, JSONObject body, String errorCode, boolean retryable) {
            this.status = status;
            this.body = body;
            this.errorCode = errorCode;
            this.retryable = retryable;
        }

        public boolean ok() {
            return errorCode.isEmpty();
        }
    }

    public DirectHttpClient(DirectSdkConfig config, DirectSessionStore session) {
        this.config = config;
        this.session = session;
    }

    public Response get(String path) {
        return call("GET", path, null);
    }

    public Response post(String path, JSONObject body) {
        return call("POST", path, body);
    }

    private Response call(String method, String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(config.apiBaseUrl + path).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("X-Client-Id", config.clientId);
            String jwt = session.getDirectJwt();
            // Requests made before sign-in, or after the session is cleared, go out without an
            // Authorization header.
            if (jwt != null) conn.setRequestProperty("Authorization", "Bearer " + jwt);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Error statuses put their body on the error stream, which can be null; parse turns
            // null into an empty object.
            JSONObject json = parse(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (status >= 200 && status < 300) {
                return new Response(status, json, "", false);
            }
            String code = json.optString("errorCode", "");
            // Example: 404 with {"errorCode":"REDEEM_USED"} gives that code and is not retryable;
            // 503 with an empty body gives "HTTP_503" and is retryable.
            return new Response(status, json, code.isEmpty() ? "HTTP_" + status : code, status >= 500);
        } catch (SocketTimeoutException e) {
            return new Response(-1, new JSONObject(), "NETWORK_TIMEOUT", true);
        } catch (IOException e) {
            // Also catches a malformed URL, since MalformedURLException is an IOException, so a
            // bad base URL comes back as a retryable NETWORK_ERROR.
            return new Response(-1, new JSONObject(), "NETWORK_ERROR", true);
        } finally {
            // Runs on every path, including the early returns inside the try, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    private static JSONObject parse(InputStream in) throws IOException {
        if (in == null) return new JSONObject();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] chunk = new byte[4096];
            // Reads until end of stream (-1); chunk is never empty, so read cannot return 0 here.
            for (int n; (n = stream.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        String text = buf.toString(StandardCharsets.UTF_8.name());
        try {
            // Blank bodies and text that is not a JSON object both become an empty object instead
            // of failing the call.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
