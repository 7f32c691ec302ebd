/*
 * Keeps cookies in one shared static instance: storeCookies records every Set-Cookie header of a
 * response and attachCookies sends the matching cookies on a request. The static methods forward
 * to synchronized instance methods, so storing and attaching from different threads do not
 * interleave; reset swaps in an empty list.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class CookieStore {

    // Cookies
    private Vector cookies;

    // Cookie instance
    private static CookieStore cookieInstance = new CookieStore();

    // Constructor
    public CookieStore() {
        this.cookies = new Vector();
    }

    // Reset
    public final static void reset() {
        // Reset cookie instance
        cookieInstance.cookies = new Vector();
    }

    // Store cookies
    public final static void storeCookies(
        HttpConnection conn,
        Url url
    ) throws IOException {
        cookieInstance.storeCookiesInternal(conn, url);
    }

    // Store cookies
    private synchronized void storeCookiesInternal(
        HttpConnection conn,
        Url url
    ) throws IOException {
        // Iterate over all headers and store cookies sent
        for(
            int i = 0, index = 0;
            (index = i) != -1;
        ) {
            // Get header key
            String key = conn.getHeaderFieldKey(index);
            // Header indexes are read from 0 upward; since index always equals i the -1 test never
            // ends the loop, and this break does once no key is returned.
            if(key == null) {
                break;
            }

            // Add a cookie?
            if(key.toLowerCase().compareTo("set-cookie") == 0) {
                // Header names match ignoring case, and each value is parsed into a Cookie
                // together with the URL that sent it.
                this.addCookie(
                    conn.getHeaderField(index),
                    url
                );
            }

            // Move key to next value
            i++;
        }
    }

    // Attach cookies
    public final static void attachCookies(
        HttpConnection conn,
        Url url
    ) throws IOException {
        cookieInstance.attachCookiesInternal(conn, url);
    }

    // Attach cookies
    private synchronized void attachCookiesInternal(
        HttpConnection conn,
        Url url
    ) throws IOException {
        // Get cookie header string
        String toSend = this.buildCookieHeader(url);
        if(toSend.length() > 0) {
            conn.setRequestProperty("Cookie", toSend);
        }
    }

    // Add cookie
    private void addCookie(String headerValue, Url url) {
        // Put cookie
        this.putCookie(new Cookie(headerValue, url));
    }

    // Put cookie
    private void putCookie(Cookie cookie) {
        // Look for cookie with same name and replace it
        String lowercaseId = cookie.getName().toLowerCase();
        // Cookies are identified by name alone, ignoring case: a new cookie with a stored name
        // replaces the old one in its slot whatever URL set either, so first-arrival order is
        // kept.
        for(int i = 0; i < this.cookies.size(); i++) {
            Cookie current = (Cookie)this.cookies.elementAt(i);
            if(current.getName().toLowerCase().compareTo(lowercaseId) == 0) {
                this.cookies.setElementAt(cookie, i);
                return;
            }
        }

        // Add cookie directly
        this.cookies.addElement(cookie);
    }

    // Build cookie header
    private String buildCookieHeader(Url url) {
        // Iterate over all cookies and build cookie header string
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < this.cookies.size(); i++) {
            // Get cookie
            Cookie cookie = (Cookie)this.cookies.elementAt(i);
            if(cookie.matches(url)) {
                buf.append(cookie.toCookieString());
                // Each match is followed by a semicolon, giving X;Y; for two cookies; with no
                // match the string is empty and no Cookie header is set.
                buf.append(";");
            }
        }
        return buf.toString();
    }
}
