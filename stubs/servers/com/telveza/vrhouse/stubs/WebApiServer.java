/*
 * Each request is answered with HTTP 200 and a JSON body of state, payload and msg; the outcome
 * code is carried in state. answer handles the two token endpoints first, then requires a live
 * short token, then checks the sign of any POST form, and only then switches on the path. A
 * RuntimeException anywhere in answer becomes state 400 with the exception's message. issue
 * creates each short token and long token as a pair that names each other, and RefreshToken
 * removes both before issuing a new pair.
 */
package com.telveza.vrhouse.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the web API that network.KanFangApi describes (every endpoint there), on
 * loopback. It keeps its own users, tokens and house tasks in memory and answers
 * {state, payload, msg}: tokens with a dot, Authorization checked (401 for an expired or unknown
 * token, 4011 for a dead long token), signed requests checked against the sign and timestamp
 * headers as RetrofitHelper makes them.
 */
public class WebApiServer {
    private static final long TIMESTAMP_SLACK = 5 * 60 * 1000;

    private final long tokenLife;
    private final long longTokenLife;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> tasks = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /**
     * Tokens live tokenLife ms, long tokens longTokenLife ms.
     */
    public WebApiServer(long tokenLife, long longTokenLife) {
        this.tokenLife = tokenLife;
        this.longTokenLife = longTokenLife;
    }

    /**
     * A user with one product of remainCount uploads; returns the user's id.
     */
    public String addUser(String userName, String password, int remainCount) {
        String id = "u" + (users.size() + 1);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("userName", userName);
        user.put("email", userName + "@example.com");
        user.put("services", List.of(product(id)));
        users.put(userName, user);
        passwords.put(userName, password);
        balances.put(id, remainCount);
        return id;
    }

    /**
     * Starts on a free loopback port and returns the base URL, e.g. http://127.0.0.1:40123/.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            answer = answer(exchange);
        } catch (RuntimeException e) {
            answer = new Object[]{400, null, String.valueOf(e.getMessage())};
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("state", answer[0]);
        body.put("payload", answer[1]);
        body.put("msg", answer[2]);
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {state, payload, msg} for one request. */
    private Object[] answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (path.equals("/v1/user/GetAccessToken")) {
            Map<String, Object> user = users.get(String.valueOf(query.get("authKey")));
            if (user == null || !passwords.get(query.get("authKey")).equals(query.get("authValue"))) {
                return new Object[]{403, null, "wrong user name or password"};
            }
            return ok(issue((String) user.get("id")));
        }
        if (path.equals("/v1/user/RefreshToken")) {
            String userId = holder(authorization, true);
            if (userId == null) {
                return new Object[]{4011, null, "login expired"};
            }
            tokens.remove(tokens.remove(authorization).partner);
            return ok(issue(userId));
        }
        String userId = holder(authorization, false);
        if (userId == null) {
            return new Object[]{401, null, "token expired"};
        }
        Map<String, String> form = new TreeMap<>();
        if ("POST".equals(exchange.getRequestMethod())) {
            form.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (!signed(exchange, authorization, form)) {
                return new Object[]{403, null, "bad sign"};
            }
        }
        switch (path) {
            case "/v2/user/GetUserInfo":
                return ok(userById(userId));
            case "/v2/user/GetUserBalance":
                Map<String, Object> balance = new LinkedHashMap<>();
                balance.put("product", product(userId));
                balance.put("remainCount", balances.get(userId));
                return ok(List.of(balance));
            case "/v1/HouseTask/GetHouseTaskList":
                if (!userId.equals(query.get("userId"))) {
                    return new Object[]{403, null, "not your house tasks"};
                }
                int page = Integer.parseInt(query.get("page"));
                int pageSize = Integer.parseInt(query.get("pageSize"));
                List<Map<String, Object>> mine = new ArrayList<>();
                for (Map<String, Object> task : tasks) {
                    if (userId.equals(task.get("userId"))) mine.add(task);
                }
                int from = Math.min(Math.max(page - 1, 0) * pageSize, mine.size());
                return ok(mine.subList(from, Math.min(from + pageSize, mine.size())));
            case "/v1/HouseTask/GetHouseTaskById":
                for (Map<String, Object> task : tasks) {
                    if (task.get("id").equals(query.get("id")) && userId.equals(task.get("userId"))) {
                        Map<String, Object> detail = new LinkedHashMap<>();
                        detail.put("house", task);
                        detail.put("files", List.of());
                        return ok(detail);
                    }
                }
                return new Object[]{404, null, "no such house task"};
            case "/v1/HouseTask/NewHouseTask":
                if (form.get("houseId") == null || form.get("houseName") == null) {
                    return new Object[]{400, null, "houseId and houseName needed"};
                }
                Map<String, Object> task = new LinkedHashMap<>(form);
                task.put("id", "t" + (tasks.size() + 1));
                task.put("userId", userId);
                task.put("productId", product(userId).get("id"));
                task.put("taskState", 0);
                task.put("createTime", new Date().toString());
                tasks.add(task);
                return ok(task);
            default:
                // testHttp's free URL: a signed POST answers with the caller's token pair.
                if ("POST".equals(exchange.getRequestMethod())) {
                    return ok(pair(authorization, tokens.get(authorization).partner));
                }
                return new Object[]{404, null, "no such endpoint " + path};
        }
    }

    private static Object[] ok(Object payload) {
        return new Object[]{200, payload, "ok"};
    }

    private Map<String, Object> userById(String userId) {
        for (Map<String, Object> user : users.values()) {
            if (user.get("id").equals(userId)) return user;
        }
        return null;
    }

    private static Map<String, Object> product(String userId) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("id", "p-" + userId);
        product.put("name", "Panorama house");
        product.put("price", 10);
        return product;
    }

    private Map<String, String> issue(String userId) {
        long now = System.currentTimeMillis();
        String token = "t." + new BigInteger(64, random).toString(16);
        String longToken = "l." + new BigInteger(64, random).toString(16);
        tokens.put(token, new Token(userId, now + tokenLife, false, longToken));
        tokens.put(longToken, new Token(userId, now + longTokenLife, true, token));
        return pair(token, longToken);
    }

    private static Map<String, String> pair(String token, String longToken) {
        Map<String, String> pair = new LinkedHashMap<>();
        pair.put("token", token);
        pair.put("longToken", longToken);
        return pair;
    }

    /** The user id of a live token of that kind, else null. */
    private String holder(String token, boolean longToken) {
        Token held = token == null ? null : tokens.get(token);
        if (held == null || held.isLong != longToken || held.expires <= System.currentTimeMillis()) {
            return null;
        }
        return held.userId;
    }

    private record Token(String userId, long expires, boolean isLong, String partner) {
    }

    /**
     * sign = md5(the token's second dot segment + the form values in name order + timestamp), with
     * the timestamp close to now.
     */
    private static boolean signed(HttpExchange exchange, String token, Map<String, String> form) {
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (timestamp == null || sign == null
                || Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > TIMESTAMP_SLACK) {
            return false;
        }
        StringBuilder text = new StringBuilder(token.split("\\.")[1]);
        for (String value : form.values()) text.append(value);
        return sign.equals(md5(text.append(timestamp).toString()));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> values = new TreeMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String part : text.split("&")) {
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
