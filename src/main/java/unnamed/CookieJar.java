/*
 * Keeps one shared cookie store behind static methods that each delegate to a single private
 * instance. readCookies scans a response's headers for Set-Cookie entries and stores each as a
 * Cookie built with the request url. Cookies are keyed by name ignoring case, so a later cookie
 * replaces the earlier one in place. writeCookies joins every stored cookie that matches the url
 * into one Cookie request header. clear drops all stored cookies by swapping in a new vector.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class CookieJar
{
    private Vector cookies;
    private static CookieJar jar = new CookieJar();

    public CookieJar()
    {
        cookies = new Vector();
    }

    public static void clear()
    {
        jar.cookies = new Vector();
    }

    public static void readCookies(HttpConnection con, Url url) throws IOException
    {
        jar.parseSetCookies(con, url);
    }

    private synchronized void parseSetCookies(HttpConnection con, Url url) throws IOException
    {
        String key;
        // Header indexes start at 0, and the loop ends when getHeaderFieldKey returns null past
        // the last header.
        for (int i=0; (key = con.getHeaderFieldKey(i)) != null; i++)
        {
            // Header names are compared after lower-casing, so "Set-Cookie" and "SET-COOKIE" both
            // count.
            if (key.toLowerCase().compareTo("set-cookie") == 0)
            {
                String value = con.getHeaderField(i);
                storeCookie(value, url);
            }
        }
    }

    public static void writeCookies(HttpConnection con, Url url) throws IOException
    {
        jar.addCookieHeader(con, url);
    }

    private synchronized void addCookieHeader(HttpConnection con, Url url) throws IOException
    {
        String value = cookieHeader(url);
        // No header is set when no cookie matches the url.
        if (value.length() > 0)
        {
            con.setRequestProperty("Cookie", value);
        }
    }

    private void storeCookie(String cookieString, Url url)
    {
        putCookie(new Cookie(cookieString, url));
    }

    private void putCookie(Cookie cookie)
    {
        String name = cookie.getName().toLowerCase();
        for (int i=0; i<cookies.size(); i++)
        {
            Cookie c = (Cookie) cookies.elementAt(i);
            // The first name match is overwritten, so the jar holds at most one cookie per name,
            // case ignored.
            if (c.getName().toLowerCase().compareTo(name) == 0)
            {
                cookies.setElementAt(cookie, i);
                return;
            }
        }
        cookies.addElement(cookie);
    }

    private String cookieHeader(Url url)
    {
        // Each matching cookie is followed by a semicolon; two matches give "a=1;b=2;" and no
        // match gives an empty string.
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<cookies.size(); i++)
        {
            Cookie cookie = (Cookie) cookies.elementAt(i);
            if (cookie.matches(url))
            {
                sb.append(cookie.toCookieString());
                sb.append(";");
            }
        }
        return sb.toString();
    }
}
