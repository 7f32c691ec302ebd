/*
 * Keeps one process-wide cookie store. readSetCookies copies each Set-Cookie response header into
 * it, and addCookieHeader sends the stored cookies whose matches(url) test passes back as a single
 * Cookie request header. The static methods all work on one instance that is created when the
 * class loads.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class AppResources {
    private Vector cookies;
    private static AppResources instance;

    static {
        // The instance is created eagerly, so the static methods never see it as null.
        instance = new AppResources();
    }

    public AppResources() {
        cookies = new Vector();
    }

    public static void clear() {
        instance.cookies = new Vector();
    }

    // Stores the cookies of the response's Set-Cookie headers together with the URL.
    public static void readSetCookies(HttpConnection conn, Url url) throws IOException {
        instance.parseSetCookies(conn, url);
    }

    private synchronized void parseSetCookies(HttpConnection conn, Url url) throws IOException {
        String name;

        // Header keys are read by index until getHeaderFieldKey returns null, so several
        // Set-Cookie headers in one response are each stored.
        for (int i = 0; (name = conn.getHeaderFieldKey(i)) != null; ++i) {
            // Header names can arrive in any case, so the comparison is done on the lowercased
            // key.
            if (name.toLowerCase().compareTo("set-cookie") == 0) {
                storeCookie(conn.getHeaderField(i), url);
            }
        }
    }

    public static void addCookieHeader(HttpConnection conn, Url url) throws IOException {
        instance.writeCookieHeader(conn, url);
    }

    private synchronized void writeCookieHeader(HttpConnection conn, Url url) throws IOException {
        String header = cookieHeaderFor(url);

        // When no stored cookie matches, no Cookie property is set at all, rather than an empty
        // one.
        if (header.length() > 0) {
            conn.setRequestProperty("Cookie", header);
        }
    }

    private void storeCookie(String cookie, Url url) {
        Cookie c = new Cookie(cookie, url);
        putCookie(c);
    }

    private void putCookie(Cookie cookie) {
        // Replace a cookie with the same name, else add it
        String name1 = cookie.getName().toLowerCase();
        int i;
        // Names compare case-insensitively, so a new "SID" overwrites a stored "sid" at the same
        // index. Each cookie keeps the list position where its name first arrived.
        for (i = 0; i < cookies.size(); ++i) {
            Cookie c = (Cookie)cookies.elementAt(i);
            String name2 = c.getName().toLowerCase();

            if (name2.compareTo(name1) == 0) {
                cookies.setElementAt(cookie, i);
                return;
            }
        }

        cookies.addElement(cookie);
    }

    private String cookieHeaderFor(Url url) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cookies.size(); ++i) {
            Cookie c = (Cookie)cookies.elementAt(i);

            // Each matching cookie string is followed by ";". For example, strings A and B give
            // "A;B;", with a trailing semicolon.
            if (c.matches(url)) {
                buf.append(c.toCookieString());
                buf.append(";");
            }
        }

        return buf.toString();
    }
}
