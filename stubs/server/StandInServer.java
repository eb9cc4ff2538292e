/*
 * Stands in for the app's own server: the spam community, user profile and house-ads scripts
 * under the base URL that theme.StringCipher.decode gives. It keeps what it is sent in memory and
 * answers from that, in the shapes that billing/SpamSyncManager, billing/UserServerSync and
 * billing/SponsorAdManager parse.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1. Spam is kept one row per report (number, timestamp and device
 * id, the keys the app matches replies by), users by id and profile photos by user id. House ads
 * are plain: there are none, and a list with nothing in it is answered "[]", as the app reads it.
 */
public class StandInServer {

    /** The keys of a spam row, as SpamSyncManager reads them. */
    private static final String[] SPAM_KEYS = { "countrylocale", "countrycode", "deviceid", "appversion", "devicename", "deviceversion",
            "spamnumber", "spamtitle", "category", "message", "timestamp", "status", "blockcount", "totalblockcount", "lastmodified" };

    /** The keys of a user, as UserServerSync reads them. */
    private static final String[] USER_KEYS = { "id", "countrylocale", "countrycode", "mobno", "firstname", "lastname", "email", "photoblob",
            "deviceid", "appversion", "createdtimestamp", "devicename", "gender", "address", "usertype", "lastmodified" };

    /** The timestamp form of the app's DateUtil, so the app and the server compare the same way. */
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset BYTES = Charset.forName("ISO-8859-1");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

    private static final List<Map<String, String>> spams = new ArrayList<Map<String, String>>();
    private static final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
    private static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    private static HttpServer server;
    private static String base;

    /**
     * Starts an empty server (port 0 = any free port), stopping one already running.
     *
     * @return the base URL with a trailing slash, e.g. http://127.0.0.1:8080/
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        spams.clear();
        users.clear();
        photos.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.startsWith("multipart/");
        byte[] body = read(exchange.getRequestBody());
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (multipart) {
            parseMultipart(body, type, params, files);
        } else {
            parseForm(new String(body, UTF8), params);
        }
        String reply;
        synchronized (StandInServer.class) {
            if (path.startsWith("photos/") && photos.containsKey(path.substring(7))) {
                send(exchange, 200, "application/octet-stream", photos.get(path.substring(7)));
                return;
            } else if (path.equals("api-v1.php")) {
                reply = multipart ? updateUser(params, files) : api(params);
            } else if (path.equals("add-spam-v1.php") || path.equals("update-spam-v1.php")) {
                saveSpam(params, path.startsWith("update"));
                reply = object("success", "TRUE");
            } else if (path.equals("add-spam-json-v1.php") || path.equals("update-spam-json-v1.php")) {
                reply = saveSpamJson(params.get(path.startsWith("update") ? "update_spammer_json" : "add_spammer_json"), path.startsWith("update"));
            } else if (path.equals("add-user-v1.php")) {
                reply = addUser(params);
            } else if (path.equals("Banner-Ads/get_ads_json.php")) {
                reply = "[]";
            } else {
                send(exchange, 404, null, new byte[0]);
                return;
            }
        }
        send(exchange, 200, "application/json; charset=UTF-8", reply.getBytes(UTF8));
    }

    /**
     * api-v1.php, by its parameters: new_spam_count, search_spammer, mobno, countrylocale (with an
     * optional lastmodified or datetime) and spamnumber.
     */
    private static String api(Map<String, String> p) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> row : p.containsKey("mobno") ? users : spams) {
            if (p.containsKey("mobno") ? sameNumber(row.get("mobno"), p.get("mobno")) : wanted(row, p)) {
                found.add(row);
            }
        }
        if (p.containsKey("new_spam_count")) {
            Map<String, String> count = Collections.singletonMap("count", String.valueOf(found.size()));
            return GSON.toJson(Collections.singletonMap("VBlockerApp", Collections.singletonList(count)));
        }
        return rows(found);
    }

    /**
     * Whether a spam row answers a search (number containing the query, or title matching it), a
     * country's list since a time, or a lookup of one number.
     */
    private static boolean wanted(Map<String, String> spam, Map<String, String> p) {
        String query = value(p, "spamnumber");
        if (p.containsKey("search_spammer")) {
            return !query.isEmpty() && (spam.get("spamnumber").contains(query) || spam.get("spamtitle").toLowerCase().contains(query.toLowerCase()));
        } else if (p.containsKey("countrylocale")) {
            return spam.get("countrylocale").equalsIgnoreCase(p.get("countrylocale"))
                    && newer(spam, value(p, "lastmodified").isEmpty() ? value(p, "datetime") : value(p, "lastmodified"));
        }
        return sameNumber(spam.get("spamnumber"), query);
    }

    /**
     * Stores one report. Its row is found by device id and timestamp and by its number or, where
     * the app renumbered it, its old_number; else a row is added. The blocks the app counted since
     * its last upload (blockcount) add to the row's totalblockcount when the row is new or updated,
     * and its blockcount is then "0" again, as the app sets its own after an upload; lastmodified
     * becomes the server's time, so that other devices fetch the change.
     */
    private static Map<String, String> saveSpam(Map<String, String> p, boolean update) {
        Map<String, String> row = null;
        for (Map<String, String> spam : spams) {
            if (spam.get("deviceid").equals(value(p, "deviceid")) && spam.get("timestamp").equals(value(p, "timestamp"))
                    && (spam.get("spamnumber").equals(value(p, "spamnumber")) || spam.get("spamnumber").equals(value(p, "old_number")))) {
                row = spam;
            }
        }
        int total = row == null ? 0 : count(row.get("totalblockcount"));
        if (row == null || update) {
            total += count(p.get("blockcount"));
        }
        if (row == null) {
            row = new LinkedHashMap<String, String>();
            spams.add(row);
        }
        row.putAll(fill(p, SPAM_KEYS));
        row.put("blockcount", "0");
        row.put("totalblockcount", String.valueOf(total));
        row.put("lastmodified", new SimpleDateFormat(STAMP).format(new Date()));
        return row;
    }

    /**
     * The JSON batch form of saveSpam; each report is answered with the keys the app finds its
     * row by.
     */
    private static String saveSpamJson(String json, boolean update) {
        List<Map<String, String>> items = json == null ? null
                : GSON.<List<Map<String, String>>>fromJson(json, new TypeToken<List<Map<String, String>>>() {}.getType());
        List<Map<String, String>> replies = new ArrayList<Map<String, String>>();
        if (items != null) {
            for (Map<String, String> item : items) {
                Map<String, String> row = saveSpam(item, update);
                Map<String, String> reply = new LinkedHashMap<String, String>();
                reply.put("success", "TRUE");
                for (String key : new String[] { "timestamp", "spamnumber", "deviceid", "lastmodified" }) {
                    reply.put(key, row.get(key));
                }
                replies.add(reply);
            }
        }
        return rows(replies);
    }

    /**
     * Registers a user, or updates the one with the same mobile number, and answers its id.
     */
    private static String addUser(Map<String, String> p) {
        Map<String, String> user = null;
        for (Map<String, String> known : users) {
            if (sameNumber(known.get("mobno"), value(p, "mobno"))) {
                user = known;
            }
        }
        if (user == null) {
            user = new LinkedHashMap<String, String>();
            user.put("id", String.valueOf(users.size() + 1));
            users.add(user);
        }
        String id = user.get("id");
        user.putAll(fill(p, USER_KEYS));
        user.put("id", id);
        return object("success", "TRUE", "id", id);
    }

    /**
     * The multipart profile update: the user named by its id part, else by its mobno, takes the
     * text parts sent; the photo part is kept and its URL becomes the user's photoblob.
     */
    private static String updateUser(Map<String, String> p, Map<String, byte[]> files) {
        for (Map<String, String> user : users) {
            if (p.containsKey("id") ? user.get("id").equals(p.get("id")) : sameNumber(user.get("mobno"), value(p, "mobno"))) {
                for (String key : USER_KEYS) {
                    if (p.containsKey(key) && !key.equals("id")) {
                        user.put(key, p.get(key));
                    }
                }
                if (files.containsKey("photoblob")) {
                    photos.put(user.get("id"), files.get("photoblob"));
                    user.put("photoblob", base + "photos/" + user.get("id"));
                }
                return object("success", "TRUE", "id", user.get("id"));
            }
        }
        return "[]";
    }

    /** {"VBlockerApp": rows}, or "[]" for none. */
    private static String rows(List<Map<String, String>> rows) {
        return rows.isEmpty() ? "[]" : GSON.toJson(Collections.singletonMap("VBlockerApp", rows));
    }

    private static String object(String... keysAndValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return GSON.toJson(map);
    }

    /** The given keys of a request, "" where it lacks one (the app reads every key as a string). */
    private static Map<String, String> fill(Map<String, String> p, String[] keys) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String key : keys) {
            map.put(key, value(p, key));
        }
        return map;
    }

    private static String value(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key);
    }

    private static int count(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Whether the row changed after the given time; with no time, every row is newer. */
    private static boolean newer(Map<String, String> row, String since) {
        if (since.isEmpty()) {
            return true;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(STAMP);
            return format.parse(row.get("lastmodified")).after(format.parse(since));
        } catch (ParseException e) {
            return false;
        }
    }

    /** The same number with or without a country code: the digits of one end with the other's. */
    private static boolean sameNumber(String a, String b) {
        String da = a == null ? "" : a.replaceAll("\\D", "");
        String db = b == null ? "" : b.replaceAll("\\D", "");
        return !da.isEmpty() && !db.isEmpty() && (da.endsWith(db) || db.endsWith(da));
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Splits a multipart/form-data body at its boundary: parts with a filename go to files, the
     * others to params.
     */
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        for (String part : new String(body, BYTES).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find() && part.endsWith("\r\n")) {
                byte[] data = part.substring(split + 4, part.length() - 2).getBytes(BYTES);
                if (part.substring(0, split).contains("filename=")) {
                    files.put(name.group(1), data);
                } else {
                    params.put(name.group(1), new String(data, UTF8));
                }
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
