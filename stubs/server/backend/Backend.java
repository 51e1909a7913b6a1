// Part of the backend stand-in (stands in for the app's real backend, which can't be had): the
// HTTP plumbing. A JDK HttpServer on 127.0.0.1 answers every path the app calls, reading the
// JSON bodies as UTF-8 and replying with a JSON object that
// holds "code" ("200" success, "401" session expired, "400" refused) and "message".
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Every request passes through handle: fixed prefixes go to files, and any other path is looked up
 * as an exact key in routes and run through call, which adds the session check and the reply code.
 */
public class Backend {

    /**
     * The one instance per JVM, read and written only under the Backend.class lock, since start is
     * static synchronized and stop locks the class.
     */
    private static Backend running;

    /**
     * Shared by every handler; handle holds its monitor for a whole request, so requests run one
     * at a time even on the pooled threads.
     */
    public final Store store = new Store();
    final int port;
    private final HttpServer server;
    /**
     * Filled once in the constructor before the server starts and only read afterwards, keyed by
     * the exact request path without its query string.
     */
    private final Map<String, Api> routes = new HashMap<>();
    private final Files files = new Files(this);

    /** One JSON call: the signed-in user (null for sign-in) and the request body. */
    interface Api {
        /**
         * Throwing Refused gives code "400" with its message as is; any other exception gives
         * "400" with a prefixed message.
         */
        JSONObject call(Store.User me, JSONObject in) throws Exception;
    }

    /** A refused request: answered with code "400" and this message. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** Starts the stand-in once per JVM; a second call returns the running instance. */
    public static synchronized Backend start(int port) {
        // The port only counts on the first call: a later call with another port still gets the
        // instance already bound.
        if (running == null) {
            // POI logs through log4j-api, which otherwise complains that it has no provider.
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            try {
                // If binding fails, running stays null, so a later call tries again.
                running = new Backend(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public void stop() {
        // A delay of zero waits for no exchange in progress; clearing running afterwards lets
        // start build a fresh instance.
        server.stop(0);
        synchronized (Backend.class) {
            if (running == this) running = null;
        }
    }

    private Backend(int port) throws IOException {
        this.port = port;
        People people = new People(this);
        Books books = new Books(this);
        // Entries takes the Books instance, so books must exist first.
        Entries entries = new Entries(this, books);
        routes.put("/api/auth/login", people::login);
        routes.put("/api/auth/profile", people::profile);
        routes.put("/api/auth/password", people::password);
        routes.put("/api/auth/group/users", people::groupUsers);
        routes.put("/api/auth/groups/user/add", people::addMember);
        routes.put("/api/auth/groups/user/delete", people::deleteMember);
        routes.put("/api/auth/groups/add", people::addGroup);
        routes.put("/api/auth/groups/update", people::updateGroup);
        routes.put("/api/auth/groups/soft/delete", people::deleteGroup);
        routes.put("/api/group/user", people::myGroups);
        routes.put("/api/auth/subscription/products", people::products);
        routes.put("/api/auth/subscription/products/validation", people::validate);
        routes.put("/api/subscribe/purchase", people::purchase);
        routes.put("/api/purchase/transfer", people::transfer);
        routes.put("/api/group/accounts/reserve", books::reserve);
        routes.put("/api/group/accounts/migrate", books::migrate);
        routes.put("/api/accounts/add", books::add);
        routes.put("/api/accounts/update", books::update);
        routes.put("/api/accounts/fund", books::fund);
        routes.put("/api/accounts/soft/delete", books::delete);
        routes.put("/api/accounts/mutate", books::mutate);
        routes.put("/api/accounts/balance", books::balance);
        routes.put("/api/group/category/sync", books::syncCategories);
        routes.put("/api/group/category/add", books::addCategory);
        routes.put("/api/category/update", books::updateCategory);
        routes.put("/api/category/delete", books::deleteCategory);
        routes.put("/api/accounts/sync/load", entries::load);
        routes.put("/api/journal/sync", entries::syncJournals);
        routes.put("/api/journal/add", entries::addJournal);
        routes.put("/api/journal/update/hash_id", entries::updateJournal);
        routes.put("/api/loan/add", entries::addLoan);
        routes.put("/api/loan/sync", entries::syncLoans);
        routes.put("/api/loan/claim", entries::claimLoan);
        routes.put("/api/loan/delete", entries::deleteLoan);

        // Bound to loopback only; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Daemon threads keep the server from holding the JVM open once the caller's threads end.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (store) {
                // Prefix paths are checked before the route table, so a route key under one of
                // these prefixes would never be reached.
                if (path.startsWith("/api/photo/")) {
                    files.photo(exchange, path.substring("/api/photo/".length()));
                } else if (path.startsWith("/print/journal/")) {
                    // Only the export path reads the query string.
                    files.export(exchange, path.substring("/print/journal/".length()), query(exchange));
                } else if (path.startsWith("/pay/")) {
                    files.payPage(exchange, path.substring("/pay/".length()));
                } else {
                    Api api = routes.get(path);
                    if (api == null) {
                        // An unknown path still gets a JSON body, with code "404" and HTTP status
                        // 404.
                        sendJson(exchange, 404, reply("404", "Alamat tidak dikenal: " + path));
                    } else {
                        sendJson(exchange, 200, call(api, path, exchange));
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only runtime failures become a 500 reply; an IOException leaves the method, although
            // the finally block still closes the exchange.
            e.printStackTrace();
            sendJson(exchange, 500, reply("500", "Kesalahan server: " + e));
        } finally {
            exchange.close();
        }
    }

    private JSONObject call(Api api, String path, HttpExchange exchange) throws IOException {
        // The body is read in full before the session check, so a request refused with "401" has
        // still been consumed.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        Store.User me = null;
        if (!path.equals("/api/auth/login")) {
            me = session(exchange.getRequestHeaders().getFirst("Authorization"));
            // An expired or unknown session is answered with HTTP 200 and code "401" inside the
            // JSON, not with an HTTP error status.
            if (me == null) return reply("401", "Sesi Anda telah berakhir, silakan masuk kembali");
        }
        try {
            // An empty body becomes an empty object, so handlers see absent keys instead of a
            // parse error.
            JSONObject out = api.call(me, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            // Handlers may set their own code or message; the defaults fill only what is missing.
            if (!out.has("code")) out.put("code", "200");
            if (!out.has("message")) out.put("message", "Berhasil");
            return out;
        } catch (Refused e) {
            return reply("400", e.getMessage());
        } catch (Exception e) {
            // JSON parse errors, bad numbers and similar failures all land here.
            return reply("400", "Permintaan tidak valid: " + e.getMessage());
        }
    }

    private Store.User session(String authorization) {
        // Expects "Bearer <token>"; the token is trimmed and looked up in store.tokens, and an
        // unknown token gives null, which call answers with "401".
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        Integer userId = store.tokens.get(authorization.substring("Bearer ".length()).trim());
        return userId == null ? null : store.user(userId);
    }

    static JSONObject reply(String code, String message) {
        JSONObject out = new JSONObject();
        // Android's org.json declares a checked JSONException on put, so the try is needed to
        // compile there even though these puts do not fail.
        try {
            out.put("code", code);
            out.put("message", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpExchange that no body follows; otherwise the exact byte count
        // is announced and the stream is closed after writing.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read gives -1 at the end of the stream; 0 cannot occur with a non-empty buffer, so the
        // test only ends the loop at the end.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are dropped, and a repeated name keeps its last
            // value, so "a=1&b&=2&a=3" gives {a=3}.
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // ---- reading request values the way both org.json flavours allow (numbers may come as
    // strings and the other way round)

    /** The value as text; null when absent or JSON null. */
    static String str(JSONObject in, String key) {
        Object value = in.opt(key);
        // Numbers and booleans come back as their text, so both 5 and "5" read as "5" for num and
        // money.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Non-empty text, or refused. */
    static String text(JSONObject in, String key, String what) {
        String value = str(in, key);
        // Whitespace-only text is refused as well, with the caller's label in the message.
        if (value == null || value.trim().isEmpty()) throw new Refused(what + " wajib diisi");
        return value.trim();
    }

    /** Text, with an empty value read as null. */
    static String optText(JSONObject in, String key) {
        String value = str(in, key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    static int num(JSONObject in, String key) {
        String value = str(in, key);
        if (value == null || value.trim().isEmpty()) throw new Refused(key + " wajib diisi");
        // Fractions are cut off, so "12.7" gives 12; text that is not a number throws
        // NumberFormatException, which call answers with "400".
        return new BigDecimal(value.trim()).intValue();
    }

    static int optNum(JSONObject in, String key, int otherwise) {
        String value = optText(in, key);
        // Absent or blank values give the fallback; a value present but not a number still fails.
        return value == null ? otherwise : new BigDecimal(value).intValue();
    }

    /** An amount; absent reads as zero. */
    static BigDecimal money(JSONObject in, String key) {
        String value = optText(in, key);
        // The scale is kept as sent, so "10.50" stays 10.50 instead of becoming 10.5.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }

    static boolean flag(JSONObject in, String key) {
        String value = str(in, key);
        // Only the exact texts "true" and "1" count, so "TRUE", "yes" and 0 all read as false.
        return value != null && (value.equals("true") || value.equals("1"));
    }

    /** A "yyyy-MM-dd" date, checked. */
    static String date(JSONObject in, String key) {
        String value = text(in, key, "Tanggal");
        try {
            // The value must be an ISO date that LocalDate accepts; a month of 13 or an impossible
            // day is refused with the value in the message.
            return LocalDate.parse(value).toString();
        } catch (RuntimeException e) {
            throw new Refused("Tanggal tidak valid: " + value);
        }
    }

    /** Base64 JPEG bytes (line breaks and a "data:...;base64," prefix allowed); null when absent. */
    static byte[] photo(JSONObject in, String key) {
        String value = optText(in, key);
        if (value == null) return null;
        // Everything up to the first comma is dropped, which removes a data URL header.
        if (value.startsWith("data:")) value = value.substring(value.indexOf(',') + 1);
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, but
        // bad padding throws IllegalArgumentException, which ends as a "400" reply.
        byte[] bytes = Base64.getMimeDecoder().decode(value);
        return bytes.length == 0 ? null : bytes;
    }

    // ---- who may touch what

    /** The app's id of a group: 0 for a personal group. */
    static int appGroupId(Store.Group group) {
        // The app sees every personal group as id 0, and group() maps 0 back to the caller's own
        // personal group.
        return group.personal ? 0 : group.id;
    }

    /** The group the app means by its id (0 = my personal group), if I am a member. */
    Store.Group group(Store.User me, int appGroupId) {
        Store.Group group = appGroupId == 0 ? store.personalGroup(me) : store.group(appGroupId);
        // A soft-deleted group is refused the same way as one that does not exist.
        if (group == null || group.deleted) throw new Refused("Grup tidak ditemukan");
        if (store.member(group.id, me.id) == null) throw new Refused("Anda bukan anggota grup ini");
        return group;
    }

    /** A live book of a group I am a member of. */
    Store.Account book(Store.User me, int accountId) {
        Store.Account account = store.account(accountId);
        if (account == null || account.deleted) throw new Refused("Pembukuan tidak ditemukan");
        Store.Group group = store.group(account.groupId);
        // A live book whose group was soft-deleted is refused with the membership message.
        if (group.deleted || store.member(group.id, me.id) == null) {
            throw new Refused("Anda bukan anggota grup pembukuan ini");
        }
        return account;
    }

    void master(Store.User me, Store.Group group) {
        Store.Member member = store.member(group.id, me.id);
        // Only role 1 may pass; a non-member is refused the same way as a plain member.
        if (member == null || member.roleId != 1) throw new Refused("Hanya Master grup yang boleh melakukan ini");
    }

    static String roleName(int roleId) {
        // Every role other than 1 is named "Anggota".
        return roleId == 1 ? "Master" : "Anggota";
    }

    /** The symbol of a currency code (as the app's currency list has it); the code otherwise. */
    static String symbol(String code) {
        // A null code makes the switch throw NullPointerException.
        switch (code) {
            case "IDR": return "Rp";
            case "USD": return "$";
            case "EUR": return "\u20ac";
            case "SGD": return "S$";
            case "MYR": return "RM";
            case "JPY": return "\u00a5";
            default: return code;
        }
    }
}
