/*
 * Stand-in for the push-relay server that the app talks to, which can't be had here: a small
 * working replacement that keeps accounts, notifications, device ids and posted stats in memory and
 * answers the app's calls on 127.0.0.1 only. Run it alone with
 *   java -cp target/test-classes pushrelay.PushRelayServer [port]
 */
package pushrelay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Every request, whether it arrives over HTTP or through call directly, is logged and dispatched
 * by path under one lock, with form-encoded body params decoded in the request's Content-Type
 * charset. Answers are XML inside an nma root, or JSON for the product and purchase paths; unknown
 * paths give an empty string, which respond sends as a 404, gzipped when the client accepts it.
 * The auth, retrieveSync, deleteMsg, retrieveSingle and registerGCMDevice paths need a user and
 * pwd that match a signed-up account. The purchase paths check u and p instead, and /notify needs
 * only an existing user. Notes take ids from a counter starting at 1 and are kept in id order.
 * retrieveSync returns the caller's notes missing from knownmsgs, a del for each known id that is
 * gone or belongs to someone else, and the license level, which verifyPurchase of the premium
 * product sets to 1.
 */
public final class PushRelayServer {

    public static final String PREMIUM = "premium";
    private static final Pattern LOGIN = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{0,31}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class Account {
        final String password;
        final String email;
        int license;

        Account(String password, String email) {
            this.password = password;
            this.email = email;
        }
    }

    private static final class Note {
        final long id;
        final String owner, app, event, description, url;
        final int priority;
        final long date;

        Note(long id, String owner, Map<String, String> p) {
            this.id = id;
            this.owner = owner;
            this.app = p.getOrDefault("app", "");
            this.event = p.getOrDefault("event", "");
            this.description = p.getOrDefault("description", "");
            this.url = p.getOrDefault("url", "");
            this.priority = Integer.parseInt(p.getOrDefault("priority", "0"));
            this.date = System.currentTimeMillis() / 1000;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Note> notes = new TreeMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private long nextId = 1;
    private final HttpServer http;

    private PushRelayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static PushRelayServer start(int port) throws IOException {
        return new PushRelayServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every call so far, as "path {sorted params}". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Device id -> user, for the ids registered now. */
    public synchronized Map<String, String> devices() {
        return new HashMap<>(devices);
    }

    private void respond(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=")
                ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
        String body = new String(exchange.getRequestBody().readAllBytes(), charset);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), charset),
                        URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        String answer = call(exchange.getRequestURI().getPath(), params);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(out);
            }
            out = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type",
                (answer.startsWith("{") ? "application/json" : "text/xml") + "; charset=UTF-8");
        exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one request; the HTTP handler and tests both come through here. */
    public synchronized String call(String path, Map<String, String> p) {
        calls.add(path + " " + new TreeMap<>(p));
        String user = p.getOrDefault("user", "");
        Account account = accounts.get(user);
        boolean authorized = account != null && account.password.equals(p.get("pwd"));
        switch (path) {
            case "/privateapi/auth":
                return authorized ? xml("<success license=\"" + account.license + "\"/>")
                        : error(401, "Invalid username or password.");
            case "/privateapi/signup":
                return signup(user, p.getOrDefault("pwd", ""), p.getOrDefault("email", ""));
            case "/privateapi/retrieveSync":
                return authorized ? sync(user, account, ids(p.get("knownmsgs"))) : error(403, "Access denied.");
            case "/privateapi/deleteMsg":
                if (!authorized)
                    return error(403, "Access denied.");
                for (long id : ids(p.get("notification_id"))) {
                    if (notes.containsKey(id) && notes.get(id).owner.equals(user))
                        notes.remove(id);
                }
                return xml("<success/>");
            case "/privateapi/retrieveSingle": {
                if (!authorized)
                    return error(403, "Access denied.");
                Note note = notes.get(Long.parseLong(p.getOrDefault("nid", "0")));
                if (note == null || !note.owner.equals(user))
                    return error(404, "Notification not found.");
                return xml("<notification>" + add(note) + "</notification>");
            }
            case "/privateapi/registerGCMDevice":
                if (!authorized)
                    return error(403, "Access denied.");
                devices.put(p.get("device_gid"), user);
                return xml("<success/>");
            case "/privateapi/unregisterGCMDevice":
                devices.remove(p.get("device_gid"));
                return xml("<success/>");
            case "/privateapi/statsv":
            case "/privateapi/statsv_c":
            case "/privateapi/statsv_p":
                return xml("<success/>");
            case "/privateapi/getProductid":
                return accounts.containsKey(p.get("u"))
                        ? "{\"status\":200,\"productid\":\"" + PREMIUM + "\"}" : "{\"status\":404}";
            case "/privateapi/verifyPurchase": {
                Account buyer = accounts.get(p.getOrDefault("u", ""));
                if (buyer == null || !buyer.password.equals(p.get("p")))
                    return "{\"status\":403}";
                if (!PREMIUM.equals(p.get("productid")))
                    return "{\"status\":400}";
                buyer.license = 1;
                return "{\"status\":200}";
            }
            case "/notify":
                if (account == null)
                    return error(403, "Unknown user.");
                Note note = new Note(nextId++, user, p);
                notes.put(note.id, note);
                return xml("<success id=\"" + note.id + "\"/>");
            default:
                return "";
        }
    }

    private String signup(String user, String password, String email) {
        if (!LOGIN.matcher(user).matches())
            return error(401, "Invalid username.");
        if (accounts.containsKey(user))
            return error(402, "Username already taken.");
        if (!EMAIL.matcher(email).matches())
            return error(403, "Invalid e-mail.");
        for (Account other : accounts.values()) {
            if (other.email.equalsIgnoreCase(email))
                return error(404, "E-mail already taken.");
        }
        if (password.length() < 6 || password.length() > 50)
            return error(405, "Invalid password.");
        accounts.put(user, new Account(password, email));
        return xml("<success/>");
    }

    private String sync(String user, Account account, Set<Long> known) {
        StringBuilder sb = new StringBuilder("<notifications>");
        for (Note note : notes.values()) {
            if (note.owner.equals(user) && !known.contains(note.id))
                sb.append(add(note));
        }
        for (long id : known) {
            Note note = notes.get(id);
            if (note == null || !note.owner.equals(user))
                sb.append("<del id=\"").append(id).append("\"/>");
        }
        return xml(sb.append("<license level=\"").append(account.license).append("\"/></notifications>").toString());
    }

    private static String add(Note n) {
        return "<add id=\"" + n.id + "\" date=\"" + n.date + "\" priority=\"" + n.priority + "\" app=\""
                + escape(n.app) + "\" event=\"" + escape(n.event) + "\" url=\"" + escape(n.url) + "\">"
                + escape(n.description) + "</add>";
    }

    private static Set<Long> ids(String list) {
        Set<Long> ids = new LinkedHashSet<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty())
                    ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    private static String error(int code, String text) {
        return xml("<error code=\"" + code + "\">" + escape(text) + "</error>");
    }

    private static String xml(String child) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nma>" + child + "</nma>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static void main(String[] args) throws IOException {
        PushRelayServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Push-relay stand-in listening on " + server.url());
    }
}
