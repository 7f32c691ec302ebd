/*
 * GatewayStub: a STAND-IN for the Waveline gateway server. It is NOT part of the program.
 * The real gateway can't be had; this small server was written from the client's own code
 * (HttpFetcher, CookieJar/Cookie, PageLoader, MarkupHandler and the MenuScreen pages,
 * IconCache, ConnectionTester, SignUpForm, com.norvofen.ui.Application) so the MIDlet can run.
 *
 * Run:  java stubs/GatewayStub.java [PORT]      (default port 8765, bound to 127.0.0.1)
 * The MIDlet reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT):
 * every request is for the gateway base, the page wanted is in the Norvofen-Request header.
 * The real HTTP status is always 200; the logical one is in Norvofen-HTTP-Status.
 * Everything is kept in memory and computed per request; one log line per request on stdout.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public class GatewayStub {
    static final String USER_HOST = "user.waveline.example";        // Application.getHomeUrl and friends
    static final String TEST_HOST = "user.nimbus.example";          // ConnectionTester.userBaseUrl
    static final String ICON_HOST = "images.vendor.example";        // IconCache.fetchIcon
    static final String ICON_PATH = "/7d5.001/mobile/icons/";
    static final String HOME = "http://" + USER_HOST + "/";
    static final String TEST_USER = "____testconnection", SIGNUP_USER = "newusersignup";
    static final String HTML = "text/html", MEDIA = "x-application/norvofen-multimedia";

    // ---- in-memory data ----
    static final class Account {
        final String name, md5;                // md5hex(password): the only form a password is kept in
        final long created = System.currentTimeMillis();
        final List<Message> inbox = new ArrayList<>();
        final List<String[]> invites = new ArrayList<>();   // {contact, time}
        Account(String name, String md5) { this.name = name; this.md5 = md5; }
        int unseen() { int n = 0; for (Message m : inbox) if (!m.seen) n++; return n; }
    }
    static final class Message {
        final String from, text; final long time = System.currentTimeMillis(); boolean seen;
        Message(String from, String text) { this.from = from; this.text = text; }
    }
    static final class Session {
        final Account acc; int cachedViews, cachedPageFetches; String lastCached = "";
        Session(Account acc) { this.acc = acc; }
    }
    static final class Req {
        String target, host, path, referer; final Map<String, String> q = new LinkedHashMap<>();
        String q(String k) { return q.getOrDefault(k, ""); }
    }
    static final class Reply {
        int status = 200, maxAge; String text = "OK", type = HTML, note = ""; byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();   // key: lower-case name
    final Map<String, Session> sessions = new HashMap<>();         // key: cookie token
    final Map<String, String[]> tickets = new HashMap<>();         // ticket -> {challenge, issued ms}
    final Set<String> usedNonces = new HashSet<>();                // forms already submitted
    final Map<String, byte[]> images = new HashMap<>();            // /img/NAME -> bytes
    final Map<String, byte[]> icons = new HashMap<>();             // "13x13/mail" -> png
    byte[] wav;
    final SecureRandom rnd = new SecureRandom();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GatewayStub stub = new GatewayStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: requests are handled one at a time on the server thread, so the maps need no locks.
        server.createContext("/", ex -> {
            try { stub.handle(ex); } catch (Throwable t) { t.printStackTrace(); } finally { ex.close(); }
        });
        server.start();
        System.out.println("GatewayStub (stand-in gateway, not part of the program) on 127.0.0.1:" + port);
    }

    GatewayStub() throws IOException {
        addAccount(TEST_USER, "TEST_PASSWORD_PLACEHOLDER");   // ConnectionTester's test account
        addAccount(SIGNUP_USER, "newusersignup");             // SignUpForm's sign-up account
        images.put("sky.png", png(sky(176, 220)));
        images.put("paper.png", png(paper(176, 220)));
        images.put("star.png", png(star(16)));
        images.put("bell.png", png(bell(16)));
        BufferedImage view = view(480, 360);
        images.put("view.png", png(view));
        images.put("view.jpg", encode(view, "jpg"));
        images.put("media.png", png(mediaPicture(160, 120)));
        wav = chime();
    }

    Account addAccount(String name, String password) {
        Account a = new Account(name, md5(password));
        accounts.put(name.toLowerCase(), a);
        return a;
    }

    static boolean isService(Account a) { return a.name.equals(TEST_USER) || a.name.equals(SIGNUP_USER); }

    // ---- request handling ----

    void handle(HttpExchange ex) throws IOException {
        Headers in = ex.getRequestHeaders();
        String target = in.getFirst("Norvofen-Request");
        if (target == null) {   // not the client: a plain answer so a browser/curl sees why
            byte[] b = "GatewayStub: send the page wanted in a Norvofen-Request header.\n".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            ex.sendResponseHeaders(400, b.length);
            ex.getResponseBody().write(b);
            System.out.println("- " + ex.getRequestURI() + " 400 (no Norvofen-Request)");
            return;
        }
        Req req = parse(target);
        req.referer = in.getFirst("Referer");
        Map<String, String> auth = new LinkedHashMap<>();
        Session s = sessionFromCookie(in.getFirst("Cookie"), req.host);
        Reply r;
        if (s == null && in.getFirst("Norvofen-Ticket") == null) {
            r = challenge("Sign in required");
            r.note = "challenge";
        } else if (s == null && (s = login(in, req.host, auth)) == null) {
            r = challenge("Bad user name or password");
            r.note = "rejected " + in.getFirst("Norvofen-User");
        } else {
            readBrowseHistory(s, in.getFirst("Norvofen-Cache-Browse-History"));
            r = route(req, s, ex);
            if (!auth.isEmpty()) r.note = ("signed in " + r.note).trim();
        }
        r.headers.putAll(auth);
        send(ex, r, s == null ? "-" : s.acc.name, target);
    }

    Reply challenge(String why) {
        long now = System.currentTimeMillis();
        tickets.values().removeIf(t -> now - Long.parseLong(t[1]) > 120_000);
        String ticket = hex(16), challenge = hex(16);
        tickets.put(ticket, new String[] {challenge, Long.toString(now)});
        Reply r = new Reply();
        r.status = 401; r.text = why;
        r.headers.put("Norvofen-Ticket", ticket);
        r.headers.put("Norvofen-Challenge", challenge);
        return r;
    }

    /** Second leg of the handshake (HttpFetcher): Norvofen-Response = md5(challenge + Norvofen-Random + md5(password)). */
    Session login(Headers in, String host, Map<String, String> auth) {
        String ticket = in.getFirst("Norvofen-Ticket"), user = in.getFirst("Norvofen-User");
        String[] pending = tickets.remove(ticket);
        Account a = user == null ? null : accounts.get(user.toLowerCase());
        if (pending == null || a == null) return null;
        String expected = md5(pending[0] + nz(in.getFirst("Norvofen-Random")) + a.md5);
        if (!expected.equals(in.getFirst("Norvofen-Response"))) return null;
        // Mutual check: the client verifies md5(its Norvofen-Challenge + our random + md5(password)).
        String ours = hex(16);
        auth.put("Norvofen-Ticket", ticket);
        auth.put("Norvofen-Random", ours);
        auth.put("Norvofen-Response", md5(nz(in.getFirst("Norvofen-Challenge")) + ours + a.md5));
        Session s = new Session(a);
        String token = hex(16);
        sessions.put(token, s);
        auth.put("Set-Cookie", cookieName(host) + "=" + token + "; domain=" + cookieDomain(host));
        return s;
    }

    /** Cookie.java keeps "name=value" and domain/path/secure only (any other key would be taken as the name),
     *  and the jar keeps one cookie per name: so one cookie name per domain, no expires/path. */
    static String cookieDomain(String host) {
        int dot = host.indexOf('.');
        return dot > 0 && host.indexOf('.', dot + 1) > 0 ? host.substring(dot + 1) : host;
    }
    static String cookieName(String host) { return "nsid_" + cookieDomain(host).replaceAll("[^A-Za-z0-9]", "_"); }

    Session sessionFromCookie(String header, String host) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(cookieName(host))) {
                Session s = sessions.get(part.substring(eq + 1).trim());
                if (s != null) return s;
            }
        }
        return null;
    }

    /** PageLoader.buildAccessLog: "id=url;id=url; urlId,refererId,seconds;..." for pages shown from the phone's cache. */
    static void readBrowseHistory(Session s, String h) {
        if (h == null || h.indexOf(' ') < 0) return;
        Map<String, String> ids = new HashMap<>();
        for (String pair : h.substring(0, h.indexOf(' ')).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) ids.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        for (String rec : h.substring(h.indexOf(' ') + 1).split(";")) {
            String[] f = rec.split(",");
            if (f.length == 3) { s.cachedViews++; s.lastCached = ids.getOrDefault(f[0], s.lastCached); }
        }
    }

    void send(HttpExchange ex, Reply r, String user, String target) throws IOException {
        Headers in = ex.getRequestHeaders(), out = ex.getResponseHeaders();
        byte[] body = r.body;
        String type = r.type;
        int status = r.status;
        String text = r.text;
        if (body.length > 0) {
            ByteArrayOutputStream tagged = new ByteArrayOutputStream();
            tagged.writeBytes(utf8(type + "\n"));
            tagged.writeBytes(body);
            String etag = "\"" + md5(tagged.toByteArray()).substring(0, 16) + "\"";   // from the body
            out.set("ETag", etag);
            if (r.maxAge > 0)
                out.set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(r.maxAge)));
            if (etag.equals(in.getFirst("If-None-Match"))) { status = 304; text = "Not Modified"; body = new byte[0]; }
        }
        boolean zippable = type.equals(HTML) || type.equals(MEDIA);
        if (body.length > 0 && zippable && "bpzip".equals(in.getFirst("Norvofen-Accept-Encoding"))) {
            byte[] z = deflate(body);   // zlib format, what InflateHelper (jzlib ZInputStream) reads
            if (z.length < body.length) {
                r.note = (r.note + " zip " + body.length + "->" + z.length).trim();
                body = z;
                type = type.equals(HTML) ? "x-application/spotml-compressed" : "x-application/norvofen-multimedia-compressed";
            }
        }
        out.set("Norvofen-HTTP-Status", Integer.toString(status));
        out.set("Norvofen-Status", text);
        out.set("Content-Type", type);
        for (Map.Entry<String, String> h : r.headers.entrySet()) out.add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);   // -1: "Content-Length: 0"
        if (body.length > 0) { OutputStream os = ex.getResponseBody(); os.write(body); os.close(); }
        String shown = target.replaceAll("([?&]password=)[^&]*", "$1***");   // sign-up passwords stay out of the log
        System.out.println(user + " " + shown + " " + status + (r.note.isEmpty() ? "" : "  (" + r.note + ")"));
    }

    // ---- pages ----

    Reply route(Req q, Session s, HttpExchange ex) {
        Account me = s.acc;
        if (q.host.equals(TEST_HOST))
            return q.path.equals("/") ? html(page("default", "Connection test", "", "", "",
                    p("Connection test OK: signed in as " + me.name + "."))) : notFound(q);
        if (q.host.equals(ICON_HOST)) return icon(q);
        if (!q.host.equals(USER_HOST)) return notFound(q);
        if (q.path.startsWith("/img/")) {
            byte[] img = images.get(q.path.substring(5));
            return img == null ? notFound(q) : binary(q.path.endsWith(".jpg") ? "image/jpeg" : "image/png", img, 86400);
        }
        String home = "Home|/|";
        switch (q.path) {
            case "/": {
                int unseen = me.unseen();
                String items = li("mail", null, "/new_message/", "Messages", "Messages (" + unseen + " new, " + me.inbox.size() + ")", null)
                        + li("compose", null, "/new_message/write/", null, "Write a message", null)
                        + li("people", null, "/users/", null, "People (" + people().size() + ")", null)
                        + li("friend", null, "/tell_friend/", null, "Invite a friend (" + me.invites.size() + " sent)", null)
                        + li(null, "list-style-image: url(/img/star.png)", "/kinds/", null, "Page kinds", null)
                        + li(null, "list-style-image: url(/img/bell.png)", "/meta/", null, "Page meta tags", null)
                        + li("tabs", null, "/tabs/", null, "Tabs", null)
                        + li("gateway", null, "/gateway/", null, "Gateway", null)
                        + li("", null, "/about/", null, "About this session", null);
                return html(page("list", "Hi " + me.name, unseen > 0 ? meta("spot-unseen-messages", Integer.toString(unseen)) : "",
                        " style=\"background: url(/img/sky.png) no-repeat\"",
                        menu("Messages|/new_message/|Messages", "Write|/new_message/write/|", "People|/users/|", "Session info|/about/|"),
                        ul(items)));
            }
            case "/about/": {
                String ua = ex.getRequestHeaders().getFirst("Norvofen-User-Agent");
                return html(page("text", "About", "", "", menu(home),
                        p("Signed in as " + me.name + ", member since " + time(me.created) + ".",
                          "Server time: " + time(System.currentTimeMillis()) + ".",
                          "You came from: " + (q.referer == null || q.referer.isEmpty() ? "(nowhere)" : q.referer),
                          "Pages you saw from the phone's cache this session: " + s.cachedViews
                                  + (s.lastCached.isEmpty() ? "" : " (last: " + s.lastCached + ")"),
                          "Gateway reached: " + gatewayHost(ex),
                          "Your phone: " + nz(ua))));
            }
            case "/signup/": return signup(q);
            case "/new_message/": {   // the inbox "[You have mail!]" opens; viewing marks everything seen
                StringBuilder items = new StringBuilder();
                for (int i = me.inbox.size() - 1; i >= 0; i--) {
                    Message m = me.inbox.get(i);
                    items.append(li(m.seen ? "mailread" : "mail", null, "/new_message/write/?to=" + enc(m.from), null,
                            (m.seen ? "" : "* ") + m.from + ": " + cut(m.text.replaceAll("\\s+", " "), 30),
                            "From " + m.from + ", " + time(m.time) + "<br/>" + esc(m.text)));
                    m.seen = true;
                }
                if (me.inbox.isEmpty()) items.append(li("mailread", null, null, null, "No messages yet", null));
                return html(page("doublelist", "Messages", meta("spot-nocache", "nextpage"), "",
                        menu("Write|/new_message/write/|", home), ul(items.toString())));
            }
            case "/new_message/write/": {
                String to = q.q("to").isEmpty() ? me.name : q.q("to");
                return html(page("textform", "Write", "", "", menu("Messages|/new_message/|Messages", home),
                        form("send", "Message to " + to + ":", "text", "", "Send",
                                hidden("to", to) + hidden("nonce", hex(6)))));
            }
            case "/new_message/write/send": return sendMessage(q, me);
            case "/tell_friend/":
                return html(page("textform", "Invite a friend", "", "", menu("Invitations|/tell_friend/sent/|", home),
                        form("send", "Your friend's email or phone number:", "contact", "", "Send invitation",
                                hidden("nonce", hex(6)))));
            case "/tell_friend/send": {
                String contact = q.q("contact").trim();
                if (contact.isEmpty()) return notSent(400, "Enter your friend's email or phone number.", "/tell_friend/");
                if (fresh(q)) me.invites.add(new String[] {contact, time(System.currentTimeMillis())});
                return invitations(me, meta("spot-alert", "confirmation") + meta("spot-history", "clear"));
            }
            case "/tell_friend/sent/": return invitations(me, "");
            case "/users/": {
                StringBuilder items = new StringBuilder();
                for (Account a : people())
                    items.append(li("person", null, "/new_message/write/?to=" + enc(a.name), null,
                            a.name + (a == me ? " (you)" : ""),
                            "Joined " + time(a.created) + "<br/>Messages received: " + a.inbox.size()));
                if (items.length() == 0) items.append(li("person", null, null, null, "Nobody has signed up yet", null));
                return html(page("doublelist", "People", "", " background=\"/img/paper.png\"", menu(home), ul(items.toString())));
            }
            case "/kinds/":
                // The menu holds a div of its own; the list, an entry without a link.
                return html(page("list", "Page kinds", "", "", menu(home) + "<div class=\"more\">" + menu("Meta tags|/meta/|") + "</div>"
                        + menu("Tabs|/tabs/|"), ul(
                        li("text", null, "/kinds/default/", null, "Default text", null)
                        + li("broken", null, null, null, "Text without a link", null)
                        + li("text", null, "/kinds/untitled/", null, "Untitled page", null)
                        + li("list", null, "/", null, "List with icons", null)
                        + li("list", null, "/users/", null, "Double list (View detail)", null)
                        + li(null, "list-style-image: url(/img/star.png)", "/kinds/text/", null, "Text with headings", null)
                        + li("compose", null, "/new_message/write/", null, "Text form", null)
                        + li("image", null, "/img/view.png", null, "Image (PNG)", null, "image/png")
                        + li("image", null, "/img/view.jpg", null, "Image (JPEG)", null)
                        + li("sound", null, "/kinds/media/", null, "Image and sound", null)
                        + li("", null, "/kinds/notes.txt", null, "Unsupported content type", null)
                        + li("", null, "/kinds/calendar/", null, "Unsupported page style", null))));
            case "/kinds/default/":
                return html(page("default", "Default text", "", "", menu("Page kinds|/kinds/|", home),
                        p("The default style: paragraphs as one text.", "A phone keeps 100 characters of it.")));
            case "/kinds/untitled/":
                return html(page("default", null, "", "", menu("Page kinds|/kinds/|", home), p("A page without a title.")));
            case "/kinds/text/": {
                Reply r = html(page("text", "Headings", "", " background=\"/img/paper.png\"", menu("Page kinds|/kinds/|", home),
                        "<h1>Waveline</h1>\n<h2>Text with headings</h2>\n<h3>Third level</h3>\n"
                        + "<p>A paragraph of ordinary text.<br/>A line break, then more text.</p>\n"
                        + "<p>The background of this page is an image from the server.</p>\n"));
                r.maxAge = 60;
                return r;
            }
            case "/kinds/media/": return media();
            case "/kinds/notes.txt":
                return binary("text/plain", utf8("Plain text: the client has no page for this type.\n"), 60);
            case "/kinds/calendar/":
                return html(page("calendar", "Calendar", "", "", menu(home), p("A page style the client doesn't know.")));
            case "/meta/": return metaIndex();
            case "/meta/redirect/":
                return html(page("default", "Redirect", refresh("3;url=/about/"), "", menu(home),
                        p("In 3 seconds you will be taken to the About page.")));
            case "/meta/clock/":
                return html(page("default", "Clock", refresh("15"), "", menu(home),
                        p("Server time: " + time(System.currentTimeMillis()), "This page reloads itself every 15 seconds.")));
            case "/meta/reload/":
                return html(page("default", "Reload", meta("spot-reload", "Clock"), "", menu("Clock|/meta/clock/|Clock", home),
                        p("The Clock tab, if it is open, was told to reload.")));
            case "/meta/history/":
                return html(page("default", "History cleared", meta("spot-history", "clear"), "", menu(home),
                        p("History cleared: Back has nowhere to go from here.")));
            case "/meta/back/": {
                int n = Math.max(1, Math.min(9, parseInt(q.q("n"), 1)));
                return html(page("default", "Back " + n, meta("spot-history", Integer.toString(n)), "", menu(home),
                        p("Going back " + n + " page(s).")));
            }
            case "/meta/cached/": {
                s.cachedPageFetches++;
                Reply r = html(page("default", "Cached page", "", "", menu("Drop it|/meta/uncache/|", "Skip cache|/meta/nocache/|", home),
                        p("The server has sent this page " + s.cachedPageFetches + " time(s) this session.",
                          "It may be kept for 10 minutes: opening it again shows the same count until it is dropped.")));
                r.maxAge = 600;
                return r;
            }
            case "/meta/uncache/":
                return html(page("default", "Cache drop", meta("spot-cache-remove", HOME + "meta/cached/"), "",
                        menu("Cached page|/meta/cached/|", home), p("The cached page was removed from the phone's cache.")));
            case "/meta/nocache/":
                return html(page("default", "No cache", meta("spot-nocache", "nextpage"), "",
                        menu("Cached page|/meta/cached/|", home), p("Links from this page always go to the server.")));
            case "/meta/alert/": {
                String sound = q.q("sound");
                return html(page("default", "Sound", meta("spot-alert", sound), "", menu("Meta tags|/meta/|", home),
                        p("The phone played the '" + sound + "' sound.")));
            }
            case "/tabs/":
                return html(page("list", "Tabs", "", "", menu(home), ul(
                        li("mail", null, "/new_message/", "Messages", "Open the Messages tab", null)
                        + li("clock", null, "/meta/clock/", "Clock", "Open the Clock tab", null)
                        + li("tabs", null, "/tabs/temp/", "Temp", "A tab that closes itself", null)
                        + li("tabs", null, "/tabs/popup/", "Popup", "A tab that comes back", null))));
            case "/tabs/temp/":
                return html(page("default", "Temp", refresh("5;url=/tabs/close/"), "", "", p("This tab closes itself in 5 seconds.")));
            case "/tabs/close/":
                return html(page("default", "Closing", meta("spot-window", "close"), "", "", p("Closing this tab.")));
            case "/tabs/popup/":
                if (q.q("back").equals("1"))
                    return html(page("default", "Popup", meta("spot-window", "activate") + meta("spot-alert", "info"), "", menu(home),
                            p("Back in front again.")));
                return html(page("default", "Popup", refresh("10;url=/tabs/popup/?back=1"), "", "",
                        p("Choose Hide all now: this tab comes back to the front in 10 seconds.")));
            case "/gateway/": return gateway(q, ex);
            default: return notFound(q);
        }
    }

    Reply signup(Req q) {
        String name = q.q("user").trim(), password = q.q("password");
        Reply r;
        if (name.isEmpty()) r = status(400, "Please choose a user name.");
        else if (name.length() > 40 || !name.equals(clean(name))) r = status(400, "That user name can't be used.");
        else if (accounts.containsKey(name.toLowerCase())) r = status(409, "The user name " + name + " is taken. Please choose another.");
        else if (password.isEmpty()) r = status(400, "Please choose a password.");
        else {
            addAccount(name, password);
            r = status(201, "Welcome " + name + "! Your account was created.");
            r.note = "new user " + name;
        }
        r.body = utf8(page("default", "Sign up", "", "", "", p(r.text)));
        return r;
    }

    Reply sendMessage(Req q, Account me) {
        String to = q.q("to"), text = q.q("text").trim();
        Account dest = accounts.get(to.toLowerCase());
        if (dest == null || isService(dest)) return notSent(404, "There is no user called " + to + ".", "/new_message/write/");
        if (text.isEmpty()) return notSent(400, "The message is empty.", "/new_message/write/?to=" + enc(to));
        if (fresh(q)) dest.inbox.add(new Message(me.name, text));
        return html(page("text", "Sent",
                meta("spot-alert", "confirmation") + meta("spot-history", "clear")
                + meta("spot-cache-remove", HOME) + meta("spot-cache-remove", HOME + "new_message/")
                + meta("spot-reload", ""),
                "", menu("Messages|/new_message/|Messages", "Write again|/new_message/write/?to=" + enc(dest.name) + "|", "Home|/|"),
                "<h2>Message sent</h2>\n<p>To " + esc(dest.name) + ":<br/>" + esc(text) + "</p>\n"));
    }

    Reply notSent(int code, String why, String back) {
        Reply r = html(page("text", "Not sent", meta("spot-alert", "error"), "", menu("Try again|" + back + "|", "Home|/|"),
                "<h2>Not sent</h2>\n<p>" + esc(why) + "</p>\n"));
        r.status = code; r.text = why;
        return r;
    }

    Reply invitations(Account me, String metas) {
        StringBuilder items = new StringBuilder();
        for (int i = me.invites.size() - 1; i >= 0; i--)
            items.append(li("friend", null, null, null, me.invites.get(i)[0] + " (" + me.invites.get(i)[1] + ")", null));
        if (items.length() == 0) items.append(li("friend", null, null, null, "No invitations sent yet", null));
        return html(page("list", "Invitations", metas, "", menu("Invite another|/tell_friend/|", "Home|/|"), ul(items.toString())));
    }

    Reply metaIndex() {
        StringBuilder items = new StringBuilder()
                .append(li("clock", null, "/meta/redirect/", null, "Redirect in 3 s", null))
                .append(li("clock", null, "/meta/clock/", "Clock", "Clock tab, reloads every 15 s", null))
                .append(li("clock", null, "/meta/reload/", null, "Reload the Clock tab", null))
                .append(li("history", null, "/meta/history/", null, "Clear history", null))
                .append(li("history", null, "/meta/back/?n=1", null, "Go back 1 page", null))
                .append(li("history", null, "/meta/back/?n=2", null, "Go back 2 pages", null))
                .append(li("cache", null, "/meta/cached/", null, "A cached page", null))
                .append(li("cache", null, "/meta/uncache/", null, "Drop the cached page", null))
                .append(li("cache", null, "/meta/nocache/", null, "Skip the cache once", null));
        for (String sound : new String[] {"alarm", "confirmation", "error", "warning", "info"})
            items.append(li(null, "list-style-image: url(/img/bell.png)", "/meta/alert/?sound=" + sound, null, "Sound: " + sound, null));
        items.append(li("tabs", null, "/tabs/", null, "Close / activate a tab", null))
             .append(li("mail", null, "/new_message/write/", null, "New mail: write to yourself", null));
        return html(page("list", "Page meta tags", "", "", menu("Home|/|"), ul(items.toString())));
    }

    /** Norvofen-Proxy-HTTP(S) move the client's gateway base (GatewayUrls); the page shows which one it came through. */
    Reply gateway(Req q, HttpExchange ex) {
        String use = q.q("use"), host = gatewayHost(ex), note = "";
        Reply r = new Reply();
        if (use.equals("a") || use.equals("b")) {
            String base = use.equals("a") ? "gateway.example" : "gateway-b.example";
            r.headers.put("Norvofen-Proxy-HTTP", "http://" + base + "/");
            r.headers.put("Norvofen-Proxy-HTTPS", "https://" + base + "/");
            note = "From the next request on, the phone uses " + base + ".";
        }
        r.body = utf8(page("default", "Gateway", "", "", menu("Use gateway A|/gateway/?use=a|", "Use gateway B|/gateway/?use=b|", "Home|/|"),
                p("This page came through the gateway " + host + ".", note)));
        return r;
    }

    Reply media() {
        byte[] markup = utf8(page(null, "Image and sound", "", "", menu("Page kinds|/kinds/|", "Home|/|"), ""));
        byte[] png = images.get("media.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(markup);
        out.write(0);
        for (Object[] rec : new Object[][] {{"image/png", png}, {"audio/x-wav", wav}}) {   // MediaPage: type \0 length \0 bytes
            byte[] data = (byte[]) rec[1];
            out.writeBytes(utf8(rec[0] + "\0" + data.length + "\0"));
            out.writeBytes(data);
        }
        return binary(MEDIA, out.toByteArray(), 60);
    }

    /** IconCache: http://images.vendor.example/7d5.001/mobile/icons/WxH/png/KEY.png, any key, drawn on demand. */
    Reply icon(Req q) {
        String[] parts = q.path.startsWith(ICON_PATH) ? q.path.substring(ICON_PATH.length()).split("/") : new String[0];
        if (parts.length != 3 || !parts[1].equals("png") || !parts[2].endsWith(".png") || !parts[0].matches("\\d+x\\d+")) return notFound(q);
        String[] wh = parts[0].split("x");
        int w = Math.max(4, Math.min(64, Integer.parseInt(wh[0]))), h = Math.max(4, Math.min(64, Integer.parseInt(wh[1])));
        String key = parts[2].substring(0, parts[2].length() - 4);
        if (key.equals("broken")) return binary("image/png", utf8("not a PNG"), 86400);   // data no image can be made of
        byte[] png = icons.computeIfAbsent(w + "x" + h + "/" + key, k -> png(iconImage(key, w, h)));
        return binary("image/png", png, 86400);
    }

    Reply notFound(Req q) {
        Reply r = html(page("default", "Not found", "", "", menu("Home|" + HOME + "|"),
                p("There is no page at " + q.target + ".")));
        r.status = 404; r.text = "Not found";
        return r;
    }

    List<Account> people() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (!isService(a)) list.add(a);
        return list;
    }

    boolean fresh(Req q) { return q.q("nonce").isEmpty() || usedNonces.add(q.q("nonce")); }

    static String gatewayHost(HttpExchange ex) {
        String h = ex.getRequestURI().getHost();
        return h != null ? h : nz(ex.getRequestHeaders().getFirst("Host"));
    }

    // ---- markup (well-formed XHTML, as the kXML pull parser in SettingsLoader reads it) ----

    /** A page: the spot-CSS link picks the page kind; the title comes last in head (MarkupHandler gathers all head text after it); a null title gives none. */
    static String page(String css, String title, String metas, String bodyAttrs, String menu, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>"
                + (css == null ? "" : "<link rel=\"stylesheet\" type=\"text/css\" href=\"/css/spot-" + css + ".css\"/>")
                + metas + (title == null ? "" : "<title>" + esc(cut(title, 20)) + "</title>") + "</head>\n<body" + bodyAttrs + ">\n"
                + (menu.isEmpty() ? "" : "<div id=\"menu\">" + menu + "</div>\n") + content + "</body></html>\n";
    }
    static String meta(String name, String content) { return "<meta name=\"" + name + "\" content=\"" + esc(content) + "\"/>"; }
    static String refresh(String content) { return "<meta http-equiv=\"refresh\" content=\"" + esc(content) + "\"/>"; }
    static String a(String text, String href, String target, String type) {
        return "<a href=\"" + esc(href) + "\"" + (target == null || target.isEmpty() ? "" : " target=\"" + esc(target) + "\"")
                + (type == null ? "" : " type=\"" + esc(type) + "\"") + ">" + esc(text) + "</a>";
    }
    /** Menu links as "label|href|target" (MenuScreen turns at most 10 of them into commands). */
    static String menu(String... links) {
        StringBuilder sb = new StringBuilder();
        for (String l : links) { String[] f = l.split("\\|", -1); sb.append(a(f[0], f[1], f[2], null)); }
        return sb.toString();
    }
    static String ul(String items) { return "<ul>\n" + items + "</ul>\n"; }
    /** A list entry: icon by class name (IconCache) or by url() in style (ImageLoader); detail is markup for "View detail". */
    static String li(String cls, String style, String href, String target, String text, String detail) {
        return li(cls, style, href, target, text, detail, null);
    }
    static String li(String cls, String style, String href, String target, String text, String detail, String type) {
        return "<li" + (cls == null ? "" : " class=\"" + esc(cls) + "\"") + (style == null ? "" : " style=\"" + esc(style) + "\"") + ">"
                + (href == null ? esc(text) : a(text, href, target, type))
                + (detail == null ? "" : "<span class=\"detail\">" + detail + "</span>") + "</li>\n";
    }
    static String p(String... paras) {
        StringBuilder sb = new StringBuilder();
        for (String s : paras) if (!s.isEmpty()) sb.append("<p>").append(esc(s)).append("</p>\n");
        return sb.toString();
    }
    static String hidden(String name, String value) { return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\"/>"; }
    /** FormPage: title from the last p before the textarea; submit sends hidden fields, button, textarea as a GET query to action. */
    static String form(String action, String prompt, String field, String initial, String button, String hiddens) {
        return "<form action=\"" + action + "\">\n<p>" + esc(prompt) + "</p>\n" + hiddens + "\n<textarea name=\"" + field + "\">"
                + esc(initial) + "</textarea>\n<input type=\"submit\" name=\"do\" value=\"" + esc(button) + "\"/>"
                + "<input type=\"reset\" value=\"Clear\"/>\n</form>\n";
    }

    static Reply html(String markup) { Reply r = new Reply(); r.body = utf8(markup); return r; }
    static Reply status(int code, String text) { Reply r = new Reply(); r.status = code; r.text = text; return r; }
    static Reply binary(String type, byte[] body, int maxAge) {
        Reply r = new Reply(); r.type = type; r.body = body; r.maxAge = maxAge; return r;
    }

    // ---- text helpers ----

    static Req parse(String target) {
        Req r = new Req();
        r.target = target;
        String rest = target.contains("://") ? target.substring(target.indexOf("://") + 3) : target;
        int p = 0;
        while (p < rest.length() && rest.charAt(p) != '/' && rest.charAt(p) != '?') p++;
        r.host = rest.substring(0, p).replaceAll(":\\d*$", "").toLowerCase();
        String pq = rest.substring(p);
        int qi = pq.indexOf('?');
        r.path = qi < 0 ? pq : pq.substring(0, qi);
        if (r.path.isEmpty()) r.path = "/";
        if (qi >= 0)
            for (String pair : pq.substring(qi + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) r.q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        return r;
    }

    /** Reverses TextUtils.appendUrlEncoded: '+' is a space; each UTF-16 unit is %xx (up to 0xff) or %xx%xx.
     *  The split is ambiguous; a pair is read when the first byte could not have been sent alone
     *  (a letter, digit, . - * _ or space, or a control character other than tab/CR/LF). */
    static String decode(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') out.append(' ');
            else if (isEsc(s, i)) {
                int b = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
                boolean lead = (b < 0x20 && b != 9 && b != 10 && b != 13) || (b >= 0x7f && b < 0xa0)
                        || b == ' ' || (b < 0x80 && Character.isLetterOrDigit(b)) || ".-*_".indexOf(b) >= 0;
                if (lead && isEsc(s, i + 1)) { b = (b << 8) | Integer.parseInt(s.substring(i + 2, i + 4), 16); i += 3; }
                out.append((char) b);
            } else out.append(c);
        }
        return out.toString();
    }
    static boolean isEsc(String s, int i) {
        return i + 2 < s.length() && s.charAt(i) == '%' && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }
    /** Encodes like the client (TextUtils.appendUrlEncoded), for links carrying a name. */
    static String enc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ((c < 0x80 && Character.isLetterOrDigit(c)) || ".-*_".indexOf(c) >= 0) sb.append(c);
            else if (c == ' ') sb.append('+');
            else {
                String hex = Integer.toHexString(c);
                if (hex.length() % 2 == 1) hex = "0" + hex;
                for (int i = 0; i < hex.length(); i += 2) sb.append('%').append(hex, i, i + 2);
            }
        }
        return sb.toString();
    }
    /** Drops characters XML 1.0 can't carry (control characters, lone surrogates). */
    static String clean(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
            if ((c >= 0x20 && !Character.isSurrogate(c) && c != 0xfffe && c != 0xffff) || c == '\n' || c == '\t') sb.append(c);
        return sb.toString();
    }
    static String esc(String s) {
        return clean(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
    static String cut(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "\u2026"; }
    static String nz(String s) { return s == null ? "" : s; }
    static int parseInt(String s, int dflt) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; } }
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static String time(long ms) {
        return DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ms));
    }
    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    /** StringDigest: md5 of the string's bytes (UTF-8 here), lower-case hex. */
    static String md5(String s) { return md5(utf8(s)); }
    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }
    static byte[] deflate(byte[] in) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(in);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    // ---- images and sound, made at run time ----

    static byte[] png(BufferedImage img) { return encode(img, "png"); }
    static byte[] encode(BufferedImage img, String format) {
        try { ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(img, format, out); return out.toByteArray(); }
        catch (IOException e) { throw new RuntimeException(e); }
    }
    static Graphics2D g(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }
    static BufferedImage sky(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setPaint(new GradientPaint(0, 0, new Color(170, 205, 250), 0, h, Color.WHITE));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 200));
        for (int i = 0; i < 4; i++) g.fillOval(10 + i * 45 % (w - 40), 20 + i * 50, 50, 18);
        return img;
    }
    static BufferedImage paper(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setColor(new Color(250, 246, 228));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(200, 215, 240));
        for (int y = 16; y < h; y += 16) g.drawLine(0, y, w, y);
        g.setColor(new Color(235, 160, 160));
        g.drawLine(14, 0, 14, h);
        return img;
    }
    static BufferedImage star(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0 ? n / 2.0 : n / 4.5), a = Math.PI * i / 5 - Math.PI / 2;
            p.addPoint((int) Math.round(n / 2.0 + r * Math.cos(a)), (int) Math.round(n / 2.0 + r * Math.sin(a)));
        }
        g.setColor(new Color(255, 210, 40)); g.fillPolygon(p);
        g.setColor(new Color(200, 120, 0)); g.drawPolygon(p);
        return img;
    }
    static BufferedImage bell(int n) {
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        g.setColor(new Color(230, 170, 30));
        g.fillArc(3, 1, n - 6, n - 4, 0, 180);
        g.fillRect(3, n / 2 - 2, n - 6, n / 2 - 2);
        g.fillRect(1, n - 5, n - 2, 2);
        g.fillOval(n / 2 - 2, n - 4, 4, 4);
        return img;
    }
    static BufferedImage view(int w, int h) {   // larger than a phone screen, so ImageScreen scrolls
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setPaint(new GradientPaint(0, 0, new Color(90, 150, 230), 0, h / 2, new Color(200, 225, 255)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 220, 80)); g.fillOval(w - 110, 30, 60, 60);
        Color[] greens = {new Color(60, 140, 60), new Color(80, 170, 70), new Color(40, 110, 50)};
        for (int i = 0; i < 3; i++) { g.setColor(greens[i]); g.fillOval(-100 + i * 180, h / 2 + i * 30, 360, 300); }
        g.setColor(new Color(150, 60, 40)); g.fillRect(w / 2 - 30, h / 2 + 20, 60, 45);
        g.setColor(new Color(110, 40, 30)); g.fillPolygon(new int[] {w / 2 - 40, w / 2, w / 2 + 40}, new int[] {h / 2 + 20, h / 2 - 15, h / 2 + 20}, 3);
        g.setColor(new Color(0, 0, 0, 60));
        for (int x = 0; x < w; x += 40) g.drawLine(x, 0, x, 6);
        return img;
    }
    static BufferedImage mediaPicture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setColor(new Color(30, 30, 60)); g.fillRect(0, 0, w, h);
        g.setColor(new Color(120, 200, 255));
        g.setStroke(new BasicStroke(3));
        for (int i = 1; i <= 3; i++) g.drawArc(w / 2 - 10 - i * 14, h / 2 - i * 14, i * 28, i * 28, -50, 100);
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 - 52, h / 2 + 10, 18, 13);
        g.fillRect(w / 2 - 37, h / 2 - 30, 3, 45);
        return img;
    }
    static BufferedImage iconImage(String key, int w, int h) {
        int hash = key.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        g.setColor(Color.getHSBColor((hash & 0xffff) / 65536f, 0.65f, 0.8f));
        g.fillRoundRect(0, 0, w, h, w / 3, h / 3);
        g.setColor(Color.WHITE);
        int m = Math.max(2, w / 4);
        switch (Math.floorMod(hash >> 16, 4)) {
            case 0: g.fillOval(m, m, w - 2 * m, h - 2 * m); break;
            case 1: g.fillPolygon(new int[] {w / 2, w - m, w / 2, m}, new int[] {m, h / 2, h - m, h / 2}, 4); break;
            case 2: g.fillPolygon(new int[] {m, w - m, w / 2}, new int[] {h - m, h - m, m}, 3); break;
            default: g.fillRect(m, m, w - 2 * m, h - 2 * m);
        }
        return img;
    }
    /** A two-note chime: 8 kHz, 8-bit mono PCM WAV (audio/x-wav, which MicroEmulator's Manager plays). */
    static byte[] chime() {
        int rate = 8000, n = rate * 6 / 10, half = n / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(utf8("RIFF")).putInt(36 + n).put(utf8("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(utf8("data")).putInt(n);
        for (int i = 0; i < n; i++) {
            double f = i < half ? 660 : 990, env = Math.min(1, (half - i % half) / 600.0);
            b.put((byte) (128 + 90 * env * Math.sin(2 * Math.PI * f * i / rate)));
        }
        return b.array();
    }
}
