/*
 * Stand-in for the chatbot backend https://chatbot-backend.example/chatbotappwa/api/ (not reachable
 * here): a small working replacement on the JDK's HTTP server, kept in memory. It serves login.php,
 * save_token.php, save_rule.php, delete_rule.php, get_templates.php and get_back_config.php under
 * /chatbotappwa/api/, checks the X-Random-1..4 request signature (403 when it does not match), and
 * answers every request with a JSON object holding "status" (and "msg" when not 200); the HTTP status
 * is the same number. Templates and back config come from templates.json and back_config.json beside
 * this class on the classpath. Point the app at it with the system property whatsappbot.backend set
 * to baseUrl(). Only the test hooks below mark a user paid or blocked.
 */
package chatbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class BackendStandIn {
    private static final String API = "/chatbotappwa/api/";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();

    /** One reply rule as the server keeps it. */
    public static final class Rule {
        public final long id;
        public final String incoming;
        public final String reply;
        public final String messageMatch;
        public final String sender;

        Rule(long id, String incoming, String reply, String messageMatch, String sender) {
            this.id = id;
            this.incoming = incoming;
            this.reply = reply;
            this.messageMatch = messageMatch;
            this.sender = sender;
        }

        Map<String, Object> toJson() {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("id", id);
            row.put("incoming", incoming);
            row.put("reply", reply);
            row.put("message_match", messageMatch);
            row.put("sender", sender);
            return row;
        }
    }

    private static final class User {
        final int id;
        final String email;
        String name = "";
        String phone = "";
        String profilePicUrl = "";
        String signupType = "";
        boolean paid;
        boolean blocked;
        String token;
        final Map<Long, Rule> rules = new LinkedHashMap<Long, Rule>();

        User(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    /** A reply a request gets instead of its answer (HTTP status and msg). */
    private static final class Refusal {
        final int status;
        final String msg;

        Refusal(int status, String msg) {
            this.status = status;
            this.msg = msg;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> usersByEmail = new HashMap<String, User>();
    private final Map<String, Integer> calls = new HashMap<String, Integer>();
    private final Map<String, Refusal> refusals = new HashMap<String, Refusal>();
    private final List<Object> templates;
    private final Map<String, Object> backConfig;
    private int nextUserId = 1;
    private long nextRuleId = 1;

    @SuppressWarnings("unchecked")
    private BackendStandIn(int port) throws IOException {
        templates = (List<Object>) GSON.fromJson(resource("templates.json"), Object.class);
        backConfig = (Map<String, Object>) GSON.fromJson(resource("back_config.json"), Object.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext(API, new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts on the given port of the loopback address; 0 takes a free port. */
    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn backend = new BackendStandIn(port);
        backend.server.start();
        return backend;
    }

    /** "http://127.0.0.1:PORT/", the value for the whatsappbot.backend system property. */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- test hooks ----

    /** Marks the user with this email paid or unpaid; an unknown email is registered first. */
    public synchronized void setPaid(String email, boolean paid) {
        userFor(email).paid = paid;
    }

    /** Blocks or unblocks the user with this email; an unknown email is registered first. */
    public synchronized void setBlocked(String email, boolean blocked) {
        userFor(email).blocked = blocked;
    }

    /** The server id of the user with this email, or null. */
    public synchronized Integer userIdOf(String email) {
        User user = usersByEmail.get(key(email));
        return user == null ? null : user.id;
    }

    /** The push token saved for the user, or null. */
    public synchronized String tokenOf(int userId) {
        User user = users.get(userId);
        return user == null ? null : user.token;
    }

    /** The user's rules in the order they were added (empty for an unknown user). */
    public synchronized List<Rule> rulesOf(int userId) {
        User user = users.get(userId);
        return user == null ? new ArrayList<Rule>() : new ArrayList<Rule>(user.rules.values());
    }

    /** Adds a rule on the server side for the user with this email (registered if unknown); gives its id. */
    public synchronized long addRule(String email, String incoming, String reply, String messageMatch, String sender) {
        Rule rule = new Rule(nextRuleId++, incoming, reply, messageMatch, sender);
        userFor(email).rules.put(rule.id, rule);
        return rule.id;
    }

    /** How many requests reached the endpoint, e.g. callsTo("save_rule.php"). */
    public synchronized int callsTo(String endpoint) {
        Integer n = calls.get(endpoint);
        return n == null ? 0 : n;
    }

    /** Sets (or with null removes) one back_config field. */
    public synchronized void setBackConfig(String field, String value) {
        if (value == null) {
            backConfig.remove(field);
        } else {
            backConfig.put(field, value);
        }
    }

    /** Until stopRefusing, the endpoint answers every signed request with this status and msg. */
    public synchronized void refuse(String endpoint, int status, String msg) {
        refusals.put(endpoint, new Refusal(status, msg));
    }

    public synchronized void stopRefusing(String endpoint) {
        refusals.remove(endpoint);
    }

    // ---- requests ----

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, Object> reply;
        try {
            String endpoint = exchange.getRequestURI().getPath().substring(API.length());
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = "POST".equals(method) ? parseForm(readBody(exchange)) : new HashMap<String, String>();
            reply = answer(endpoint, method, exchange.getRequestHeaders().getFirst("X-Random-1"),
                    exchange.getRequestHeaders().getFirst("X-Random-2"), exchange.getRequestHeaders().getFirst("X-Random-3"),
                    exchange.getRequestHeaders().getFirst("X-Random-4"), query, form);
        } catch (Exception ex) {
            reply = error(500, "Server error: " + ex);
        }
        byte[] bytes = GSON.toJson(reply).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(((Number) reply.get("status")).intValue(), bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized Map<String, Object> answer(String endpoint, String method, String salt, String timestamp,
            String nonce, String hash, Map<String, String> query, Map<String, String> form) throws Exception {
        calls.put(endpoint, callsTo(endpoint) + 1);
        if (salt == null || timestamp == null || nonce == null || hash == null) {
            return error(403, "Missing request signature");
        }
        if (!sha1Hex(salt + "|||" + timestamp + "|||" + nonce).equals(hash)) {
            return error(403, "Invalid request signature");
        }
        Refusal refusal = refusals.get(endpoint);
        if (refusal != null) {
            return error(refusal.status, refusal.msg);
        }
        boolean post = "POST".equals(method);
        if (endpoint.equals("login.php") && post) {
            return login(form);
        } else if (endpoint.equals("save_token.php") && post) {
            return saveToken(form);
        } else if (endpoint.equals("save_rule.php") && post) {
            return saveRule(query.get("user_id"), form);
        } else if (endpoint.equals("delete_rule.php") && post) {
            return deleteRule(query.get("user_id"), form.get("id"));
        } else if (endpoint.equals("get_templates.php") && "GET".equals(method)) {
            return getTemplates(query.get("user_id"));
        } else if (endpoint.equals("get_back_config.php") && "GET".equals(method)) {
            Map<String, Object> res = ok();
            res.put("back_config", new LinkedHashMap<String, Object>(backConfig));
            return res;
        } else if (endpoint.matches("(login|save_token|save_rule|delete_rule|get_templates|get_back_config)\\.php")) {
            return error(405, "Method " + method + " not allowed");
        }
        return error(404, "No such endpoint: " + endpoint);
    }

    private Map<String, Object> login(Map<String, String> form) {
        String email = value(form, "email");
        if (email.isEmpty()) {
            return error(400, "email is required");
        }
        User user = userFor(email);
        if (user.blocked) {
            return error(401, "Your account is blocked");
        }
        if (!value(form, "name").isEmpty()) {
            user.name = value(form, "name");
        }
        if (!value(form, "phone").isEmpty()) {
            user.phone = value(form, "phone");
        }
        if (!value(form, "profile_pic_url").isEmpty()) {
            user.profilePicUrl = value(form, "profile_pic_url");
        }
        if (!value(form, "signup_type").isEmpty()) {
            user.signupType = value(form, "signup_type");
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", user.id);
        row.put("name", user.name);
        row.put("profile_pic_url", user.profilePicUrl);
        row.put("email", user.email);
        row.put("is_paid", user.paid ? 1 : 0);
        Map<String, Object> res = ok();
        res.put("user", row);
        res.put("rules", rulesJson(user));
        return res;
    }

    private Map<String, Object> saveToken(Map<String, String> form) {
        User user = users.get(parseId(form.get("user_id")));
        if (user == null) {
            return error(404, "User not found");
        }
        if (user.blocked) {
            return error(401, "Your account is blocked");
        }
        if (value(form, "token").isEmpty()) {
            return error(400, "token is required");
        }
        user.token = value(form, "token");
        return ok();
    }

    private Map<String, Object> saveRule(String userId, Map<String, String> form) {
        User user = users.get(parseId(userId));
        if (user == null) {
            return error(404, "User not found");
        }
        if (user.blocked) {
            return error(401, "Your account is blocked");
        }
        String incoming = value(form, "incoming");
        String reply = value(form, "reply");
        String match = value(form, "message_match");
        String sender = value(form, "sender");
        if (incoming.trim().isEmpty() || reply.trim().isEmpty()) {
            return error(400, "incoming and reply are required");
        }
        if (!match.equals("exact") && !match.equals("contains")) {
            return error(400, "message_match must be exact or contains");
        }
        if (!sender.equals("contact") && !sender.equals("group") && !sender.equals("both")) {
            return error(400, "sender must be contact, group or both");
        }
        long id;
        try {
            id = value(form, "id").isEmpty() ? 0 : Long.parseLong(value(form, "id"));
        } catch (NumberFormatException ex) {
            return error(400, "id must be a number");
        }
        if (!user.rules.containsKey(id)) {
            id = nextRuleId++;
        }
        user.rules.put(id, new Rule(id, incoming, reply, match, sender));
        Map<String, Object> res = ok();
        res.put("rules", rulesJson(user));
        return res;
    }

    private Map<String, Object> deleteRule(String userId, String ruleId) {
        User user = users.get(parseId(userId));
        if (user == null) {
            return error(404, "User not found");
        }
        if (user.blocked) {
            return error(401, "Your account is blocked");
        }
        long id;
        try {
            id = Long.parseLong(ruleId == null ? "" : ruleId.trim());
        } catch (NumberFormatException ex) {
            return error(404, "Rule not found");
        }
        if (user.rules.remove(id) == null) {
            return error(404, "Rule not found");
        }
        Map<String, Object> res = ok();
        res.put("rules", rulesJson(user));
        return res;
    }

    /** Templates are the same for everyone; only a blocked user is refused. */
    private Map<String, Object> getTemplates(String userId) {
        User user = users.get(parseId(userId));
        if (user != null && user.blocked) {
            return error(401, "Your account is blocked");
        }
        Map<String, Object> res = ok();
        res.put("templates", new ArrayList<Object>(templates));
        return res;
    }

    // ---- helpers ----

    private User userFor(String email) {
        User user = usersByEmail.get(key(email));
        if (user == null) {
            user = new User(nextUserId++, email.trim());
            users.put(user.id, user);
            usersByEmail.put(key(email), user);
        }
        return user;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }

    private static List<Object> rulesJson(User user) {
        List<Object> rows = new ArrayList<Object>();
        for (Rule rule : user.rules.values()) {
            rows.add(rule.toJson());
        }
        return rows;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("status", 200);
        return res;
    }

    private static Map<String, Object> error(int status, String msg) {
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        res.put("status", status);
        res.put("msg", msg);
        return res;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static String resource(String name) throws IOException {
        InputStream in = BackendStandIn.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("missing resource chatbackend/" + name);
        }
        return new String(readAll(in), "UTF-8");
    }

    static String sha1Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("ISO-8859-1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
