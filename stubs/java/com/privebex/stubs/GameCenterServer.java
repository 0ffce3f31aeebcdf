// Stand-in, not the real server: a small in-memory replacement for the
// game-center HTTP server, used by the tests and the example host.
package com.privebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterServer {
    private final Map<String, String> products = new HashMap<>();
    private final Map<String, String> redeemCodes = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();         // jwt -> userId
    private final Map<String, String[]> orders = new HashMap<>();      // orderNo -> {productId, userId}
    private final Map<String, String> grantsByToken = new HashMap<>(); // purchaseToken -> grantId
    private final Map<String, String> grantsByOrder = new HashMap<>(); // orderNo -> grantId
    private final Map<String, JSONObject> saves = new HashMap<>();     // userId + "/" + key -> {data, checksum}
    private final Set<String> usedCodes = new HashSet<>();             // userId + "/" + code
    private final List<JSONObject> telemetry = new ArrayList<>();
    private boolean available = true;
    private int orderCounter;
    private HttpServer server;

    public GameCenterServer() {
    }

    public synchronized GameCenterServer addProduct(String productId, String rewardJson) {
        products.put(productId, rewardJson);
        return this;
    }

    public synchronized GameCenterServer addRedeemCode(String code, String rewardJson) {
        redeemCodes.put(code, rewardJson);
        return this;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized List<JSONObject> telemetryEvents() {
        return new ArrayList<>(telemetry);
    }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject body;
        try {
            body = route(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = error("BAD_REQUEST");
        }
        // Each error code always comes with the same status.
        int status = switch (body.optString("errorCode")) {
            case "" -> 200;
            case "BAD_REQUEST", "TOKEN_MISSING" -> 400;
            case "UNAUTHORIZED", "AUTH_REJECTED" -> 401;
            case "ORDER_MISMATCH", "FINALIZE_MISMATCH", "REDEEM_USED" -> 409;
            case "SERVER_UNAVAILABLE" -> 503;
            default -> 404;
        };
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject route(HttpExchange ex, String text) throws JSONException {
        String path = ex.getRequestURI().getPath();
        String call = ex.getRequestMethod() + " " + path;
        if (!available) {
            return error("SERVER_UNAVAILABLE");
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String userId = auth != null && auth.startsWith("Bearer ") ? users.get(auth.substring(7).trim()) : null;
        if (userId == null && !path.equals("/ping") && !path.equals("/auth/google")) {
            return error("UNAUTHORIZED");
        }
        JSONObject req = new JSONObject(text.isBlank() ? "{}" : text);
        switch (call) {
            case "GET /ping":
                return ok();
            case "POST /auth/google": {
                String idToken = req.optString("idToken");
                if (idToken.isEmpty()) {
                    return error("AUTH_REJECTED");
                }
                String jwt = UUID.randomUUID().toString();
                users.put(jwt, "u-" + sha256Hex(idToken).substring(0, 12));
                return new JSONObject().put("jwt", jwt).put("userId", users.get(jwt))
                        .put("displayName", req.optString("accountName"))
                        .put("expiresAt", System.currentTimeMillis() / 1000 + 3600);
            }
            case "POST /order/create": {
                String productId = req.optString("productId");
                if (!products.containsKey(productId)) {
                    return error("PRODUCT_UNKNOWN");
                }
                String orderNo = "ord-" + ++orderCounter;
                orders.put(orderNo, new String[] {productId, userId});
                return new JSONObject().put("orderNo", orderNo);
            }
            case "POST /order/verify": {
                String orderNo = req.optString("orderNo");
                String[] order = orders.get(orderNo);
                // Only the user who created the order may verify it.
                if (order == null || !order[0].equals(req.optString("productId")) || !order[1].equals(userId)) {
                    return error("ORDER_MISMATCH");
                }
                String token = req.optString("purchaseToken");
                if (token.isEmpty()) {
                    return error("TOKEN_MISSING");
                }
                // A purchase token seen before keeps the grant it already has.
                String grantId = grantsByToken.computeIfAbsent(token, t -> "grant-" + UUID.randomUUID());
                grantsByOrder.putIfAbsent(orderNo, grantId);
                return new JSONObject().put("grantId", grantId)
                        .put("reward", new JSONObject(products.get(order[0])));
            }
            case "POST /order/finalize": {
                String grantId = grantsByOrder.get(req.optString("orderNo"));
                return grantId != null && grantId.equals(req.optString("grantId"))
                        ? ok() : error("FINALIZE_MISMATCH");
            }
            case "GET /gamedata/load": {
                JSONObject saved = saves.get(userId + "/" + queryParam(ex, "key"));
                return saved == null ? error("NOT_FOUND") : new JSONObject(saved.toString());
            }
            case "POST /gamedata/save":
                saves.put(userId + "/" + req.optString("key"), new JSONObject()
                        .put("data", req.optString("data")).put("checksum", req.optString("checksum")));
                return ok();
            case "POST /redeem": {
                String code = req.optString("code");
                if (!redeemCodes.containsKey(code)) {
                    return error("REDEEM_INVALID");
                }
                return usedCodes.add(userId + "/" + code)
                        ? new JSONObject().put("reward", new JSONObject(redeemCodes.get(code)))
                        : error("REDEEM_USED");
            }
            case "POST /telemetry": {
                JSONArray events = req.optJSONArray("events");
                List<JSONObject> batch = new ArrayList<>();
                for (int i = 0; events != null && i < events.length(); i++) {
                    batch.add(events.getJSONObject(i));
                }
                telemetry.addAll(batch);
                return new JSONObject().put("accepted", batch.size());
            }
            default:
                return error("NOT_FOUND");
        }
    }

    private static String queryParam(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String sha256Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() {
        return new JSONObject(Map.of("ok", true));
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("errorCode", code));
    }
}
