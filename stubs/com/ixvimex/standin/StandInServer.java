/*
 * Answers the app's HTTP calls on the loopback address from state held in memory and from files in
 * the data folder. handle maps each request to a route and runs it under the server's lock; a GET
 * with no route is served as the file at that path. Unlike the services it imitates, accounts,
 * tokens, ratings and messages last only until the process ends. Any non-empty user name signs in,
 * and the password is never checked.
 */
package com.ixvimex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the remote servers the app reaches (app service, account web app, public folders,
 * map/chart file hosts, tall-ships feed, weather, ActiveCaptain, Waterway Guide, GeoNames, trail
 * portal, Telegram bot API, Garmin SSO), for runs and tests on 127.0.0.1 only. The app is pointed
 * here with the system property ixvimex.server.base (see com.ixvimex.constants.ServerBase).
 *
 * It answers from state kept in memory (accounts, live-sharing permissions, share lists, positions,
 * boat info, messages, anchor-alarm relay, SSO tickets, ActiveCaptain points, ratings, Telegram
 * updates) and from files in the data folder it is given:
 * - any other GET path is the file at that path under the folder, with ETag / If-None-Match
 *   (chart tiles, Other/Sail4th250.zip, Other/TallShipsAIS.geojson, Other/TallShipIcons/*.png,
 *   Other/Flags/*.png, WG/*.json, trail pages, weather icons);
 * - GetMyLNM.php serves LNM/USCGLNM.zip; public folders are PF/&lt;user&gt;/, account uploads
 *   Account/&lt;user&gt;/, CSB uploads CSB/&lt;uid&gt;/, message attachments LS/&lt;id&gt;/;
 * - Weather/&lt;Script&gt;.geojson holds the points each weather script answers from, AC/markers.json the
 *   initial ActiveCaptain points, geonames.json the place list.
 * Licences are never granted: GetMyApps2 lists no app and nothing is reported as purchased.
 *
 * Start: java -cp target/classes com.ixvimex.standin.StandInServer &lt;port&gt; &lt;data folder&gt;;
 * tests: StandInServer.start(0, dir), port(), close().
 */
public class StandInServer implements Closeable {

    interface Route {
        Object answer(Req r) throws IOException;
    }

    interface LsRoute {
        Map<String, Object> answer(Account me, Map<String, Object> json, Req r) throws IOException;
    }

    /** One request: path, query and form fields, uploaded files. */
    static final class Req {
        final HttpExchange ex;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, Part> files = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            fields(ex.getRequestURI().getRawQuery(), query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m != null && type.startsWith("multipart/") && m.find()) multipart(body, m.group(1));
            else fields(new String(body, StandardCharsets.UTF_8), form);
        }

        String param(String key) {
            String v = form.get(key);
            return v != null ? v : query.getOrDefault(key, "");
        }

        /** Scheme and host this request came to, for absolute links in replies. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        private static void fields(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
            while (pos >= 0) {
                int start = pos + delim.length - 2;
                if (start + 1 >= body.length || body[start] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
                if (next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
                String name = attribute(head, "name"), filename = attribute(head, "filename");
                if (filename != null) files.put(name, new Part(new File(filename).getName(), content));
                else form.put(name, new String(content, StandardCharsets.UTF_8));
                pos = next + 2;
            }
        }

        private static String attribute(String head, String key) {
            Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    static final class Part {
        final String filename;
        final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    /** A reply other than a JSON value or an HTML page. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String key, String value) {
            headers.put(key, value);
            return this;
        }
    }

    static final class Account {
        final String id, name;
        boolean lastinfo, myboat, history, anonymous;
        final Set<String> shares = new LinkedHashSet<>();
        Map<String, Object> pos, boat, anchorSetup, anchorStatus;
        long boatTime;

        Account(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Message {
        final Map<String, Object> fields;
        long changed;

        Message(Map<String, Object> fields, long changed) {
            this.fields = fields;
            this.changed = changed;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data;
    private final Map<String, Route> routes = new HashMap<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> ssoTickets = new HashMap<>();
    private final Map<String, String> acTokens = new HashMap<>();
    private final Map<String, Map<String, String>> acSettings = new HashMap<>();
    private final List<Map<String, Object>> acMarkers = new ArrayList<>();
    private final Map<String, List<Integer>> ratings = new HashMap<>();
    private final List<Map<String, Object>> telegramUpdates = new ArrayList<>();
    /** Mails the app had the service send, Telegram messages the bot sent, Waterway Guide reviews. */
    public final List<Map<String, String>> mails = new ArrayList<>(), wgReviews = new ArrayList<>();
    public final List<Map<String, Object>> telegramSent = new ArrayList<>();

    private StandInServer(int port, File dataDir) throws IOException {
        data = dataDir.getCanonicalFile();
        loadAcMarkers();

        routes.put("/RegisterMyApp1.php", r -> accounts.containsKey(r.param("userid")) ? ok() : err("1"));
        // The licence answer always refuses: no app is granted by the account.
        routes.put("/GetMyApps2.php", r -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("Error", accounts.containsKey(r.param("userid")) ? "0" : "1");
            reply.put("App", new ArrayList<>());
            return reply;
        });
        routes.put("/UploadFile1.php", r -> upload(r, "Account/" + r.param("user"), accountsByName.containsKey(r.param("user"))));
        routes.put("/UploadFile1PF.php", r -> upload(r, "PF/" + r.param("user"), accountsByName.containsKey(r.param("user"))));
        routes.put("/CSB/UploadCSBFile.php", r -> upload(r, "CSB/" + r.param("uid"), !r.param("uid").isEmpty()));
        routes.put("/email", this::email);

        ls("FriendsAddPermission", this::addPermission);
        ls("FriendsGetPermission", this::getPermission);
        ls("FriendsGetListFriends", this::listFriends);
        ls("FriendsSendPos1", this::sendPos);
        ls("FriendsGetPosFriends", this::getPos);
        ls("AskUserBoatInfo", this::askBoat);
        ls("SendUserBoatInfo", (me, j, r) -> {
            me.boat = strip(j);
            me.boatTime = now();
            return ok();
        });
        ls("FriendsShareWith", this::shareWith);
        ls("FriendsSearchUser", this::searchUser);
        ls("FriendsGetMessages", this::getMessages);
        ls("FriendsSendMessage", this::sendMessage);
        ls("FriendsSetMessageStatus", this::setMessageStatus);
        ls("CheckFileExists", this::checkFiles);
        ls("GetUserPublicFiles", this::userPublicFiles);
        ls("SendAnchorAlarmSetup", (me, j, r) -> {
            me.anchorSetup = strip(j);
            return ok();
        });
        ls("AskAnchorAlarmSetup", (me, j, r) -> withOk(me.anchorSetup));
        ls("SendAnchorAlarmStatus", (me, j, r) -> {
            me.anchorStatus = strip(j);
            return ok();
        });
        ls("AskAnchorAlarmStatus", (me, j, r) -> withOk(me.anchorStatus));

        routes.put("/MBViewerNew.html", this::accountPage);
        // Any non-empty name signs in and creates the account on first use; the password field of
        // the form is never read, unlike a real sign-in.
        routes.put("/login", r -> {
            String name = r.param("username").trim();
            if (name.isEmpty()) return loginForm("/login", "Sign in");
            Account a = account(name);
            return redirect(r.base() + "/thank-you?GEC=" + a.id + "&username=" + encode(a.name));
        });
        routes.put("/thank-you", r -> page("Signed in", "<p>Signed in as " + esc(r.param("username")) + ".</p>"));
        routes.put("/private/profile", this::profile);
        routes.put("/it/privato/profilo", this::profile);
        routes.put("/sso/embed", r -> loginForm("/sso/login", "ActiveCaptain sign-in"));
        // As with /login, the password is never read; the ticket is single-use only because
        // /AC/Token.php removes it when it is exchanged.
        routes.put("/sso/login", r -> {
            String name = r.param("username").trim();
            if (name.isEmpty()) return loginForm("/sso/login", "ActiveCaptain sign-in");
            String ticket = "ST-" + UUID.randomUUID();
            ssoTickets.put(ticket, name);
            return redirect(r.base() + "/sso/service?ticket=" + ticket);
        });

        routes.put("/AC/Token.php", r -> {
            String name = ssoTickets.remove(r.param("ticket"));
            if (name == null) return err("1");
            String token = UUID.randomUUID().toString();
            acTokens.put(token, name);
            Map<String, Object> reply = ok();
            reply.put("token", token);
            reply.put("captain", name);
            return reply;
        });
        routes.put("/AC/CheckToken.php", r -> acTokens.containsKey(r.param("token")) ? ok() : err("1"));
        routes.put("/AC/UserSettings.php", r -> {
            if (!acTokens.containsKey(r.param("token"))) return err("1");
            acSettings.put(r.param("token"), new HashMap<>(r.form));
            return ok();
        });
        routes.put("/AC/CreateMarker.php", this::createAcMarker);
        routes.put("/AC/Markers.php", this::acMarkers);
        routes.put("/WG/SendReview.php", r -> {
            wgReviews.add(new HashMap<>(r.form));
            return ok();
        });

        routes.put("/Weather/GetVectorCurrentsTile.php", r -> weatherTile(r, "GetVectorCurrentsTile"));
        routes.put("/Weather/GetGriddedWeatherTile.php", r -> weatherTile(r, "GetGriddedWeatherTile"));
        routes.put("/Weather/GetVectorTempSaltTile.php", r -> weatherTile(r, "GetVectorTempSaltTile"));
        routes.put("/Weather/GetPunctualWeatherHTMLnewUI.php", this::pointForecast);
        routes.put("/Weather/GetNOAABuoys.php", r -> fileReply(r, inData("Weather/GetNOAABuoys.geojson")));
        routes.put("/Weather/GetNOAABuoysDetails.php", this::buoyDetails);

        routes.put("/GetMyLNM.php", r -> fileReply(r, inData("LNM/USCGLNM.zip")));
        routes.put("/searchJSON", this::geonames);
        routes.put("/GetMediaRating.php", r -> {
            List<Integer> list = ratings.getOrDefault(r.param("tourid"), new ArrayList<>());
            double sum = 0;
            for (int v : list) sum += v;
            return new Reply(200, "text/plain; charset=utf-8",
                    String.format(java.util.Locale.ROOT, "%.1f", list.isEmpty() ? 0 : sum / list.size()).getBytes(StandardCharsets.UTF_8));
        });
        routes.put("/RatingSentiero.html", this::ratingPage);
        // Unlike Telegram's getUpdates, which stops returning updates once a call passes an offset
        // above their update_id, this ignores offset, limit and timeout. Each call returns every
        // update stored since start, and does so at once.
        routes.put("/bot/getUpdates", r -> telegram(telegramUpdates));
        routes.put("/bot/sendMessage", r -> {
            Map<String, Object> chat = new LinkedHashMap<>();
            // The chat id is echoed as the string that was sent, where Telegram answers with a
            // number.
            chat.put("id", r.param("chat_id"));
            Map<String, Object> sent = new LinkedHashMap<>();
            // One counter runs across all chats, where Telegram numbers messages within each chat.
            sent.put("message_id", (long) telegramSent.size() + 1);
            sent.put("chat", chat);
            sent.put("date", now());
            sent.put("text", r.param("text"));
            telegramSent.add(sent);
            return telegram(sent);
        });
        // Stands in for a Telegram user writing to the bot (what getUpdates then reports).
        routes.put("/telegram/send", r -> {
            Map<String, Object> chat = new LinkedHashMap<>();
            chat.put("id", r.param("chat_id"));
            chat.put("username", r.param("username"));
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("message_id", (long) telegramUpdates.size() + 1);
            message.put("chat", chat);
            message.put("date", now());
            message.put("text", r.param("text"));
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("update_id", (long) telegramUpdates.size() + 1);
            update.put("message", message);
            telegramUpdates.add(update);
            return telegram(update);
        });

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdown();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : ".");
        StandInServer server = start(port, dir);
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + " with data folder " + server.data
                + "; start the app with -Dixvimex.server.base=http://127.0.0.1:" + server.port());
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            // Telegram addresses its methods as /bot<token>/<method>. Here every token is accepted
            // and folded into one /bot/<method> route, where the real Bot API refuses an unknown
            // token.
            String key = r.path.matches("/bot[^/]+/[^/]+") ? "/bot" + r.path.substring(r.path.lastIndexOf('/')) : r.path;
            Route route = routes.get(key);
            Object out;
            if (route != null) {
                synchronized (this) {
                    out = route.answer(r);
                }
            } else {
                out = "GET".equals(ex.getRequestMethod()) ? fileReply(r, inData(r.path)) : notFound();
            }
            send(ex, out);
        } catch (RuntimeException | IOException e) {
            send(ex, new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Object out) throws IOException {
        Reply reply = out instanceof Reply ? (Reply) out
                : new Reply(200, out instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8",
                (out instanceof String ? (String) out : Json.write(out)).getBytes(StandardCharsets.UTF_8));
        reply.headers.forEach(ex.getResponseHeaders()::set);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
    }

    private void ls(String script, LsRoute route) {
        routes.put("/LS/" + script + ".php", r -> {
            Map<String, Object> json = Json.object(r.param("json"));
            Account me = accounts.get(String.valueOf(json.get("user")));
            return me == null ? err("2") : route.answer(me, json, r);
        });
    }

    // ------------------------------------------------------------------ app service

    private Object upload(Req r, String folder, boolean known) throws IOException {
        Part file = r.files.get("userfile");
        if (!known || file == null) return err("2");
        String name = new File(r.param("name").isEmpty() ? file.filename : r.param("name")).getName();
        File target = inData(folder + "/" + name);
        if (target == null) return err("2");
        if (target.exists()) return err("1");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file.data);
        return ok();
    }

    private Object email(Req r) {
        Account a = accounts.get(r.ex.getRequestHeaders().getFirst("Uuid"));
        if (a == null) return err("1");
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("from", a.name);
        mail.put("email", r.param("email"));
        mail.put("subject", r.param("subject"));
        mail.put("text", r.param("text"));
        mails.add(mail);
        return ok();
    }

    // ------------------------------------------------------------------ live sharing

    private Map<String, Object> addPermission(Account me, Map<String, Object> j, Req r) {
        me.lastinfo = flag(j.get("lastinfo"));
        me.myboat = flag(j.get("myboat"));
        me.history = flag(j.get("history"));
        me.anonymous = flag(j.get("anonymous"));
        return ok();
    }

    private Map<String, Object> getPermission(Account me, Map<String, Object> j, Req r) {
        Map<String, Object> reply = ok();
        reply.put("lastinfo", me.lastinfo ? 1L : 0L);
        reply.put("myboat", me.myboat ? 1L : 0L);
        reply.put("history", me.history ? 1L : 0L);
        reply.put("anonymous", me.anonymous ? 1L : 0L);
        return reply;
    }

    /** users: my share list; publics: others sharing publicly with a position since "time". */
    private Map<String, Object> listFriends(Account me, Map<String, Object> j, Req r) {
        List<Object> users = new ArrayList<>(), publics = new ArrayList<>();
        for (String name : me.shares) users.add(user(name));
        for (Account a : accounts.values())
            if (a != me && a.lastinfo && a.anonymous && a.pos != null && num(a.pos.get("time")) >= num(j.get("time")))
                publics.add(user(a.name));
        Map<String, Object> reply = ok();
        reply.put("users", users);
        if (num(j.get("public")) == 1) reply.put("publics", publics);
        return reply;
    }

    private Map<String, Object> sendPos(Account me, Map<String, Object> j, Req r) {
        for (Object o : list(j.get("data"))) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> pos = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> {
                if (v != null) pos.put(String.valueOf(k), v);
            });
            if (num(pos.get("time")) <= 0) pos.put("time", now());
            if (me.pos == null || num(pos.get("time")) >= num(me.pos.get("time"))) me.pos = pos;
        }
        return ok();
    }

    private Map<String, Object> getPos(Account me, Map<String, Object> j, Req r) {
        List<Object> users = new ArrayList<>();
        for (Object o : list(j.get("users"))) {
            String name = text(o instanceof Map ? ((Map<?, ?>) o).get("usershare") : null);
            Account a = accountsByName.get(name);
            Map<String, Object> entry = user(name);
            if (a == null) entry.put("error", "21");
            else if (!sees(me, a) || a.pos == null) entry.put("error", "f7");
            else if (num(a.pos.get("time")) < num(j.get("time"))) continue;
            else {
                entry.putAll(a.pos);
                entry.put("publicfolder", publicFiles(a).isEmpty() ? "0" : "1");
                entry.put("error", "0");
            }
            users.add(entry);
        }
        Map<String, Object> reply = ok();
        reply.put("users", users);
        return reply;
    }

    private Map<String, Object> askBoat(Account me, Map<String, Object> j, Req r) {
        List<Object> users = new ArrayList<>();
        for (Object o : list(j.get("users"))) {
            String name = text(o instanceof Map ? ((Map<?, ?>) o).get("usershare") : null);
            Account a = accountsByName.get(name);
            Map<String, Object> entry = user(name);
            if (a == null) entry.put("error", "21");
            else if (a.boat == null || (a != me && !(a.myboat && sees(me, a)))) entry.put("error", "f7");
            else if (a.boatTime < num(j.get("time"))) continue;
            else {
                a.boat.forEach((k, v) -> entry.put(k, v == null ? "NULL" : v));
                entry.put("error", "0");
            }
            users.add(entry);
        }
        Map<String, Object> reply = ok();
        reply.put("users", users);
        return reply;
    }

    private Map<String, Object> shareWith(Account me, Map<String, Object> j, Req r) {
        for (Object o : list(j.get("users"))) {
            if (!(o instanceof Map)) continue;
            String name = text(((Map<?, ?>) o).get("usershare"));
            if (!accountsByName.containsKey(name) || name.equals(me.name)) return err("21");
            if (num(((Map<?, ?>) o).get("add")) == 1) me.shares.add(name);
            else me.shares.remove(name);
        }
        return ok();
    }

    /** Other users whose user, captain or boat name holds "string" and who share one of "interests". */
    private Map<String, Object> searchUser(Account me, Map<String, Object> j, Req r) {
        String q = text(j.get("string")).toLowerCase();
        Set<Long> wanted = classes(j.get("interests"));
        List<Object> users = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a == me) continue;
            Map<String, Object> boat = a.boat != null ? a.boat : new HashMap<>();
            boolean named = a.name.toLowerCase().contains(q) || text(boat.get("name")).toLowerCase().contains(q)
                    || text(boat.get("boatname")).toLowerCase().contains(q);
            Set<Long> has = classes(boat.get("interests"));
            has.retainAll(wanted);
            if (!named || (!wanted.isEmpty() && has.isEmpty())) continue;
            Map<String, Object> entry = user(a.name);
            entry.put("name", boat.get("name") != null ? boat.get("name") : "NULL");
            entry.put("boatname", boat.get("boatname") != null ? boat.get("boatname") : "NULL");
            entry.put("interests", list(boat.get("interests")));
            users.add(entry);
        }
        Map<String, Object> reply = ok();
        reply.put("users", users);
        return reply;
    }

    private Map<String, Object> getMessages(Account me, Map<String, Object> j, Req r) {
        List<Object> out = new ArrayList<>();
        for (Message m : messages)
            if ((me.name.equals(m.fields.get("from")) || me.name.equals(m.fields.get("to"))) && m.changed >= num(j.get("time")))
                out.add(m.fields);
        Map<String, Object> reply = ok();
        reply.put("messages", out);
        return reply;
    }

    /** Stores the message (and its attachment, part "name") and answers it at the top level. */
    private Map<String, Object> sendMessage(Account me, Map<String, Object> j, Req r) throws IOException {
        Account to = accountsByName.get(text(j.get("usershare")));
        if (to == null) return err("21");
        long id = messages.size() + 1;
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("messageid", id);
        msg.put("from", me.name);
        msg.put("to", to.name);
        msg.put("message", text(j.get("message")));
        msg.put("date", now());
        msg.put("status", 0L);
        Part file = r.files.get("name");
        if (file != null) {
            File target = new File(data, "LS/" + id + "/" + file.filename);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.data);
            msg.put("filename", file.filename);
            msg.put("link", r.base() + "/LS/" + id + "/" + encode(file.filename).replace("+", "%20"));
        }
        messages.add(new Message(msg, now()));
        Map<String, Object> reply = ok();
        reply.putAll(msg);
        return reply;
    }

    private Map<String, Object> setMessageStatus(Account me, Map<String, Object> j, Req r) {
        for (Object o : list(j.get("actions"))) {
            if (!(o instanceof Map)) continue;
            long id = num(((Map<?, ?>) o).get("messageid"));
            if (id < 1 || id > messages.size()) continue;
            Message m = messages.get((int) id - 1);
            if (me.name.equals(m.fields.get("to")) || me.name.equals(m.fields.get("from"))) {
                m.fields.put("status", num(((Map<?, ?>) o).get("action")));
                m.changed = now();
            }
        }
        return ok();
    }

    private Map<String, Object> checkFiles(Account me, Map<String, Object> j, Req r) {
        List<Object> files = new ArrayList<>();
        for (Object o : list(j.get("paths"))) {
            String path = text(o instanceof Map ? ((Map<?, ?>) o).get("path") : null);
            File f = inData(path);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("path", path);
            entry.put("exist", f != null && f.isFile() ? "1" : "0");
            if (f != null && f.isFile()) entry.put("time", f.lastModified() / 1000);
            files.add(entry);
        }
        Map<String, Object> reply = ok();
        reply.put("files", files);
        return reply;
    }

    private Map<String, Object> userPublicFiles(Account me, Map<String, Object> j, Req r) {
        Account a = accountsByName.get(text(j.get("usershare")));
        if (a == null) return err("21");
        List<Object> files = new ArrayList<>();
        for (String path : publicFiles(a)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("path", path);
            entry.put("time", new File(data, path).lastModified() / 1000);
            files.add(entry);
        }
        Map<String, Object> reply = ok();
        reply.put("files", files);
        return reply;
    }

    /** Paths (relative to the data folder) of the files in the user's public folder. */
    private List<String> publicFiles(Account a) {
        return filesIn("PF/" + a.name);
    }

    private List<String> filesIn(String folder) {
        List<String> paths = new ArrayList<>();
        String[] names = new File(data, folder).list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) if (new File(data, folder + "/" + n).isFile()) paths.add(folder + "/" + n);
        }
        return paths;
    }

    private static boolean sees(Account me, Account other) {
        return other == me || (other.lastinfo && (other.anonymous || other.shares.contains(me.name)));
    }

    // ------------------------------------------------------------------ web pages and sign-in

    private Account account(String name) {
        Account a = accountsByName.get(name);
        if (a == null) {
            a = new Account(UUID.randomUUID().toString(), name);
            accounts.put(a.id, a);
            accountsByName.put(name, a);
        }
        return a;
    }

    /** Own folder (GEC=id), someone's public folder (GECun=name), else the login page. */
    private Object accountPage(Req r) {
        Account own = accounts.get(r.param("GEC"));
        Account other = accountsByName.get(r.param("GECun"));
        if (own != null) {
            List<String> files = filesIn("Account/" + own.name);
            files.addAll(publicFiles(own));
            return page(own.name, links(r, files)
                    + "<p><a href=\"mailto:?subject=cancel%20account&amp;username=" + encode(own.name) + "\">Cancel account</a></p>");
        }
        if (other != null) return page(other.name, links(r, publicFiles(other)));
        return loginForm("/login", "Sign in");
    }

    private Object profile(Req r) {
        Account a = accounts.get(r.param("uuid"));
        if (a == null) return notFound();
        String boat = a.boat != null ? text(a.boat.get("boatname")) : "";
        return page("Profile", "<p>User: " + esc(a.name) + "</p><p>Boat: " + esc(boat) + "</p><p>Public files: "
                + publicFiles(a).size() + "</p>");
    }

    private static String links(Req r, List<String> paths) {
        StringBuilder b = new StringBuilder("<ul>");
        for (String p : paths)
            b.append("<li><a href=\"").append(r.base()).append('/').append(encodePath(p)).append("\">")
                    .append(esc(p.substring(p.lastIndexOf('/') + 1))).append("</a></li>");
        return b.append("</ul>").toString();
    }

    private static String loginForm(String action, String title) {
        return page(title, "<form action=\"" + action + "\" method=\"get\"><input name=\"username\" placeholder=\"user\">"
                + "<input type=\"password\" name=\"password\" placeholder=\"password\"><button type=\"submit\">Sign in</button></form>");
    }

    private Object ratingPage(Req r) {
        String tour = r.param("ClickedID");
        long stars = num(r.param("rating"));
        if (stars >= 1 && stars <= 5) {
            ratings.computeIfAbsent(tour, k -> new ArrayList<>()).add((int) stars);
            return page("Rating", "<p>Thank you for rating.</p>");
        }
        StringBuilder b = new StringBuilder("<form action=\"/RatingSentiero.html\" method=\"get\">");
        b.append("<input type=\"hidden\" name=\"ClickedID\" value=\"").append(esc(tour)).append("\">");
        b.append("<input type=\"hidden\" name=\"user\" value=\"").append(esc(r.param("user"))).append("\">");
        for (int i = 1; i <= 5; i++) b.append("<button name=\"rating\" value=\"").append(i).append("\">").append(i).append("</button>");
        return page("Rating", b.append("</form>").toString());
    }

    // ------------------------------------------------------------------ ActiveCaptain

    @SuppressWarnings("unchecked")
    private void loadAcMarkers() throws IOException {
        File f = new File(data, "AC/markers.json");
        if (!f.isFile()) return;
        long time = f.lastModified() / 1000;
        for (Object o : list(Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)))) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
            m.put("time", time);
            acMarkers.add(m);
        }
    }

    private Object createAcMarker(Req r) {
        if (!acTokens.containsKey(r.param("token"))) return err("1");
        long id = 1;
        for (Map<String, Object> m : acMarkers) id = Math.max(id, num(m.get("id")) + 1);
        Map<String, Object> marker = new LinkedHashMap<>();
        marker.put("id", id);
        marker.put("type", num(r.param("type")));
        marker.put("name", r.param("name"));
        marker.put("lat", dbl(r.param("lat")));
        marker.put("lon", dbl(r.param("lon")));
        marker.put("description", "");
        marker.put("show", 1L);
        marker.put("time", now());
        acMarkers.add(marker);
        Map<String, Object> reply = ok();
        reply.put("marker", marker);
        return reply;
    }

    private Object acMarkers(Req r) {
        List<Object> changed = new ArrayList<>();
        for (Map<String, Object> m : acMarkers) if (num(m.get("time")) >= num(r.param("since"))) changed.add(m);
        Map<String, Object> reply = ok();
        reply.put("time", now());
        reply.put("markers", changed);
        reply.put("deleted", new ArrayList<>());
        return reply;
    }

    // ------------------------------------------------------------------ weather, places

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> features(String file) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        File f = inData(file);
        if (f == null || !f.isFile()) return out;
        Object all = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        for (Object o : list(all instanceof Map ? ((Map<?, ?>) all).get("features") : null))
            if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    private static Map<?, ?> props(Map<String, Object> feature) {
        Object p = feature.get("properties");
        return p instanceof Map ? (Map<?, ?>) p : new HashMap<>();
    }

    /** [lon, lat] of a Point feature, or null. */
    private static double[] point(Map<String, Object> feature) {
        Object g = feature.get("geometry");
        List<Object> c = list(g instanceof Map ? ((Map<?, ?>) g).get("coordinates") : null);
        return c.size() >= 2 ? new double[]{dbl(c.get(0)), dbl(c.get(1))} : null;
    }

    /** The points of Weather/&lt;script&gt;.geojson inside tile x/y/zoom, matching date and model when both sides give them. */
    private Object weatherTile(Req r, String script) throws IOException {
        Map<String, Object> q = Json.object(r.param("json"));
        double n = Math.pow(2, num(q.get("zoom"))), x = num(q.get("x")), y = num(q.get("y"));
        double west = x / n * 360 - 180, east = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + 1) / n))));
        List<Object> inside = new ArrayList<>();
        for (Map<String, Object> f : features("Weather/" + script + ".geojson")) {
            double[] p = point(f);
            Map<?, ?> props = props(f);
            if (p == null || p[0] < west || p[0] >= east || p[1] <= south || p[1] > north) continue;
            if (!same(props.get("date"), q.get("date")) || !same(props.get("model"), q.get("model"))) continue;
            inside.add(f);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("type", "FeatureCollection");
        reply.put("features", inside);
        return reply;
    }

    /** Properties of the nearest point of the forecast file (then of the nearest date there). */
    private Object pointForecast(Req r) throws IOException {
        Map<String, Object> q = Json.object(r.param("json"));
        double lat = dbl(q.get("lat")), lon = dbl(q.get("lon"));
        Map<String, Object> best = null;
        double bestDistance = Double.MAX_VALUE, bestDate = Double.MAX_VALUE;
        for (Map<String, Object> f : features("Weather/GetPunctualWeatherHTMLnewUI.geojson")) {
            double[] p = point(f);
            if (p == null) continue;
            double dx = (p[0] - lon) * Math.cos(Math.toRadians(lat)), dy = p[1] - lat, d = dx * dx + dy * dy;
            double dt = q.containsKey("date") ? Math.abs(num(props(f).get("date")) - num(q.get("date"))) : 0;
            if (d < bestDistance || (d == bestDistance && dt < bestDate)) {
                best = f;
                bestDistance = d;
                bestDate = dt;
            }
        }
        if (best == null) return err("1");
        Map<String, Object> reply = ok();
        props(best).forEach((k, v) -> reply.put(String.valueOf(k), v));
        Object icon = reply.get("iconsrc");
        if (icon != null && !text(icon).contains("://")) reply.put("iconsrc", r.base() + "/" + text(icon));
        return reply;
    }

    private Object buoyDetails(Req r) throws IOException {
        String id = text(Json.object(r.param("json")).get("id"));
        for (Map<String, Object> f : features("Weather/GetNOAABuoys.geojson")) {
            if (!id.equals(text(props(f).get("id")))) continue;
            Map<String, Object> reply = ok();
            props(f).forEach((k, v) -> reply.put(String.valueOf(k), v));
            return reply;
        }
        return err("1");
    }

    /** GeoNames search over geonames.json: names holding "name", at most maxRows. */
    private Object geonames(Req r) throws IOException {
        File f = inData("geonames.json");
        Object all = f != null && f.isFile() ? Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
        String q = r.param("name").toLowerCase();
        // As in GeoNames, maxRows defaults to 100. The username parameter GeoNames requires is not
        // checked here.
        long max = r.param("maxRows").isEmpty() ? 100 : num(r.param("maxRows"));
        List<Object> found = new ArrayList<>();
        for (Object o : list(all instanceof Map ? ((Map<?, ?>) all).get("geonames") : null)) {
            if (!(o instanceof Map) || found.size() >= max) continue;
            Map<?, ?> place = (Map<?, ?>) o;
            if (text(place.get("toponymName")).toLowerCase().contains(q) || text(place.get("name")).toLowerCase().contains(q))
                found.add(place);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        // This counts only the rows returned, capped by maxRows, whereas GeoNames reports every
        // match in totalResultsCount.
        reply.put("totalResultsCount", (long) found.size());
        reply.put("geonames", found);
        return reply;
    }

    private static Map<String, Object> telegram(Object result) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", Boolean.TRUE);
        reply.put("result", result);
        return reply;
    }

    // ------------------------------------------------------------------ files

    /** The file at a path under the data folder, or null when the path leaves it. */
    private File inData(String path) {
        try {
            File f = new File(data, path).getCanonicalFile();
            return f.getPath().startsWith(data.getPath() + File.separator) ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static Object fileReply(Req r, File f) throws IOException {
        if (f == null || !f.isFile()) return notFound();
        String tag = "\"" + Long.toHexString(f.length()) + "-" + Long.toHexString(f.lastModified()) + "\"";
        // Only a header equal to this exact tag gives 304. A list of tags, a weak W/ tag or * is
        // answered in full, unlike the comparison HTTP defines for If-None-Match.
        if (tag.equals(r.ex.getRequestHeaders().getFirst("If-None-Match")))
            return new Reply(304, "application/octet-stream", new byte[0]).header("ETag", tag);
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".json") || name.endsWith(".geojson") ? "application/json"
                : URLConnection.guessContentTypeFromName(name);
        return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath())).header("ETag", tag);
    }

    // ------------------------------------------------------------------ shared helpers

    private static Map<String, Object> ok() {
        return err("0");
    }

    private static Map<String, Object> err(String code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("error", code);
        return reply;
    }

    /** The stored object with error "0", or error "f16" (no data) when nothing is stored. */
    private static Map<String, Object> withOk(Map<String, Object> stored) {
        if (stored == null) return err("f16");
        Map<String, Object> reply = ok();
        reply.putAll(stored);
        return reply;
    }

    private static Map<String, Object> user(String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("usershare", name);
        return m;
    }

    /** The request without the caller's app and user keys. */
    private static Map<String, Object> strip(Map<String, Object> json) {
        Map<String, Object> m = new LinkedHashMap<>(json);
        m.remove("app");
        m.remove("user");
        return m;
    }

    private static Set<Long> classes(Object interests) {
        Set<Long> set = new HashSet<>();
        for (Object o : list(interests)) if (o instanceof Map) set.add(num(((Map<?, ?>) o).get("class")));
        return set;
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null || text(a).equals(text(b));
    }

    private static boolean flag(Object v) {
        return num(v) == 1;
    }

    private static List<Object> list(Object v) {
        List<Object> l = new ArrayList<>();
        if (v instanceof List) l.addAll((List<?>) v);
        return l;
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static long num(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double dbl(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null ? 0 : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String encodePath(String path) {
        StringBuilder b = new StringBuilder();
        for (String segment : path.split("/")) b.append(b.length() > 0 ? "/" : "").append(encode(segment).replace("+", "%20"));
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static Reply redirect(String location) {
        return new Reply(302, "text/html; charset=utf-8", new byte[0]).header("Location", location);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }
}
