/*
 * Unit tests of the client's helpers that need no server: Url parsing and resolution, query
 * encoding, text collapsing and wrapping, the cookie jar, MemoryCache, the MD5 StringDigest, zlib
 * inflation and markup parsing into listener calls. Cookie tests drive the static CookieJar
 * through a proxy HttpConnection that serves a fixed header list and records request headers. They
 * clear the jar before and after, because other tests share it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.microedition.io.HttpConnection;

import org.junit.Test;

/** The rules the client rests on: URLs, queries, cookies, the memory cache, MD5, inflating, markup events. */
public class RulesTest {

    @Test
    public void urlIsSplitIntoSchemeHostPortPathAndQuery() {
        // The expected values are getPart(0) to getPart(4) in order: scheme, host, port as text,
        // path and query, with null for a part that is absent.
        String[][] cases = {
            {"http://user.waveline.example:8080/a/b?x=1&y=2", "http", "user.waveline.example", "8080", "/a/b", "x=1&y=2"},
            {"http://user.waveline.example/", "http", "user.waveline.example", null, "/", null},
            {"res:///blank.html", "res", null, null, "/blank.html", null},
            {"send?to=ann&text=hi", null, null, null, "send", "to=ann&text=hi"},
        };
        for (String[] c : cases) {
            Url url = new Url(c[0]);
            // A res URL with an empty authority has a null host, and a relative URL has only a
            // path and a query.
            for (int part = 0; part < 5; part++) assertEquals(c[0] + " part " + part, c[part + 1], url.getPart(part));
        }
        assertTrue(new Url("res:///blank.html").isResource());
        assertFalse(new Url("http://user.waveline.example/").isResource());
    }

    @Test
    public void relativeLinksResolveAgainstThePageUrl() throws Exception {
        // A link with no leading slash replaces the base's last path segment, so "c" against /a/b
        // gives /a/c. The base's query is dropped, a base with no path counts as "/", and a
        // query-only link keeps the base path.
        String[][] cases = {
            // base, link, expected
            {"http://user.waveline.example/kinds/text/", "/about/", "http://user.waveline.example/about/"},
            {"http://user.waveline.example/kinds/text/", "../", "http://user.waveline.example/kinds/"},
            {"http://user.waveline.example/kinds/text/", "./notes.txt", "http://user.waveline.example/kinds/text/notes.txt"},
            {"http://user.waveline.example/kinds/text/", "../../meta/back/?n=2", "http://user.waveline.example/meta/back/?n=2"},
            {"http://user.waveline.example/new_message/write/?to=ann", "send?to=ann&text=hi", "http://user.waveline.example/new_message/write/send?to=ann&text=hi"},
            {"http://h.example:8080/a/b", "c", "http://h.example:8080/a/c"},
            {"http://user.waveline.example/kinds/", "http://images.vendor.example/x.png", "http://images.vendor.example/x.png"},
            {"http://user.waveline.example", "kinds/", "http://user.waveline.example/kinds/"},
            {"http://user.waveline.example/users/?page=1", "?page=2", "http://user.waveline.example/users/?page=2"},
        };
        for (String[] c : cases) assertEquals(c[0] + " + " + c[1], c[2], Url.resolve(new Url(c[0]), new Url(c[1])).toString());
        try {
            // Two ".." steps from /a/ climb above the root, which must raise InvalidUrlException.
            Url.resolve(new Url("http://user.waveline.example/a/"), new Url("../../x"));
            fail("climbing above the root must fail");
        } catch (InvalidUrlException e) {
            assertEquals("Missing slash", e.getMessage());
        }
    }

    @Test
    public void queryParametersAreEncodedAndJoined() {
        String[][] encoded = {
            {"abc XYZ-_.*09", "abc+XYZ-_.*09"},
            {"a/b&c=d", "a%2fb%26c%3dd"},
            {"\n\u00e9", "%0a%e9"},
            {"\u0100\u20ac", "%01%00%20%ac"},
        };
        for (String[] c : encoded) {
            StringBuffer sb = new StringBuffer();
            TextUtils.appendUrlEncoded(sb, c[0]);
            assertEquals(c[1], sb.toString());
        }
        // What Application.buildUrl makes of a sign-up, and what FormPage adds to an action.
        QueryBuilder signup = new QueryBuilder();
        // With no parameters, withQuery returns the base unchanged.
        assertEquals("http://user.waveline.example/", signup.withQuery("http://user.waveline.example/"));
        signup.appendParam("user", "ann lee");
        signup.appendParam("password", "p&w");
        assertEquals("http://user.waveline.example/signup/?user=ann+lee&password=p%26w", signup.withQuery("http://user.waveline.example/signup/"));
        QueryBuilder hidden = new QueryBuilder();
        hidden.appendParam("to", "bo");
        QueryBuilder submit = new QueryBuilder(hidden);
        submit.appendParam("text", "hi there");
        // The base already has '?', so the parameters follow after '&'.
        assertEquals("send?x=1&to=bo&text=hi+there", submit.withQuery("send?x=1"));
        // The copy constructor must not share state, so adding "text" leaves the original
        // unchanged.
        assertEquals("the form's hidden fields stay as they were for the next submit", "to=bo", hidden.build());
    }

    @Test
    public void pageTextIsCollapsedUnderALengthCap() {
        // Runs of spaces, tabs, CR and LF become one space. No space starts an empty buffer,
        // follows a trailing space, or follows a newline. The cap bounds the whole buffer, so
        // "abc" plus "defgh" with cap 5 gives "abcde", and a full buffer is left as it is.
        Object[][] cases = {
            // buffer before, text, cap, buffer after
            {"", "  a \t\n b", 100, "a b"},
            {"x", "\r\ny", 100, "x y"},
            {"x ", "  y", 100, "x y"},
            {"line\n", " next", 100, "line\nnext"},
            {"abc", "defgh", 5, "abcde"},
            {"abcde", "f", 5, "abcde"},
        };
        for (Object[] c : cases) {
            StringBuffer sb = new StringBuffer((String) c[0]);
            TextUtils.appendCollapsed(sb, (String) c[1], (Integer) c[2]);
            assertEquals((String) c[3], sb.toString());
        }
    }

    /** A connection that answers getHeaderFieldKey/getHeaderField from a list and records setRequestProperty. */
    private static HttpConnection connection(final List<String[]> responseHeaders, final Map<String, String> requestHeaders) {
        // An index past the list returns null, which is how HttpConnection signals the end of the
        // headers. Any other method throws, so the test fails if CookieJar calls one.
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class<?>[] {HttpConnection.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getHeaderFieldKey": return (Integer) args[0] < responseHeaders.size() ? responseHeaders.get((Integer) args[0])[0] : null;
                case "getHeaderField": return (Integer) args[0] < responseHeaders.size() ? responseHeaders.get((Integer) args[0])[1] : null;
                case "setRequestProperty": requestHeaders.put((String) args[0], (String) args[1]); return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static void receive(String url, String... setCookies) throws IOException {
        List<String[]> headers = new ArrayList<String[]>();
        headers.add(new String[] {"Content-Type", "text/html"});
        // The first cookie goes in at list size 1 and is named "set-cookie", the next at size 2 is
        // "Set-Cookie", and so on, so header names are matched regardless of case.
        for (String c : setCookies) headers.add(new String[] {headers.size() % 2 == 0 ? "Set-Cookie" : "set-cookie", c});
        CookieJar.readCookies(connection(headers, null), new Url(url));
    }

    private static String sent(String url) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        CookieJar.writeCookies(connection(new ArrayList<String[]>(), request), new Url(url));
        // Cookies must go in one Cookie header, and the result is null when none match.
        assertTrue(request.size() <= 1);
        return request.get("Cookie");
    }

    @Test
    public void cookiesAreKeptOnePerNameAndSentOnlyWhereTheyMatch() throws Exception {
        // Hosts of example.org, so no cookie the stand-in gives the MIDlet can match them.
        CookieJar.clear();
        try {
            receive("http://www.shop.example.org/cart/", "sid=abc; domain=.shop.example.org", "evil=1; domain=other.example.org",
                    "near=1; domain=hop.example.org", "host=1", "p=1; path=/cart/", "s=1; secure");
            // sid's domain covers the whole shop.example.org tree, while cookies with a foreign
            // domain, or none, go only to the host that set them, in the order received and each
            // ended by ';'. p needs a path under /cart/ and s needs https.
            String[][] cases = {
                {"http://www.shop.example.org/cart/items", "sid=abc;evil=1;near=1;host=1;p=1;"},
                {"https://www.shop.example.org/", "sid=abc;evil=1;near=1;host=1;s=1;"},
                {"http://img.shop.example.org/cart/", "sid=abc;"},
                {"http://shop.example.org/", "sid=abc;"},
                {"http://other.example.org/", null},
                {"http://hop.example.org/", null},
            };
            for (String[] c : cases) assertEquals(c[0], c[1], sent(c[0]));
            receive("http://www.shop.example.org/", "SID=xyz; domain=shop.example.org");
            // The name match ignores case, so SID takes sid's first place in the order.
            assertEquals("a cookie of the same name replaces the old one in its place", "SID=xyz;evil=1;near=1;host=1;", sent("http://www.shop.example.org/"));
            receive("http://www.shop.example.org/", "host=b64==; Expires=Wed, 21 Oct 2026 07:28:00 GMT; Max-Age=60; HttpOnly");
            // Expires, Max-Age and HttpOnly are not stored as cookies, and "b64==" keeps
            // everything after the first '='.
            assertEquals("attributes are no cookies, and a value keeps its '='", "SID=xyz;evil=1;near=1;host=b64==;", sent("http://www.shop.example.org/"));
        } finally {
            CookieJar.clear();
        }
    }

    /**
     * The timeout fails the test instead of hanging if wrapping stops making progress.
     */
    @Test(timeout = 10000)
    public void textNarrowerThanOneCharacterWrapsACharacterALine() {
        CommandSet lines = new CommandSet();
        TextUtil.wrapWords("abc", null, 30, 5, 5, lines);
        assertArrayEquals(new Object[] {"a", "b", "c"}, lines.toArray(new Object[lines.size()]));
    }

    @Test
    public void memoryCacheRemovesByFilterAndEvictsTheLeastRecentlyUsed() throws Exception {
        MemoryCache cache = new MemoryCache(0);
        assertNull(cache.get("a"));
        cache.put("a", "text/html");
        cache.put("b", "image/png");
        cache.put("c", "text/html; charset=utf-8");
        assertEquals("image/png", cache.get("b"));
        // Removes the two entries whose value contains "html" and keeps image/png.
        cache.removeWhere((key, value) -> ((String) value).indexOf("html") >= 0);
        assertNull(cache.get("a"));
        assertNull(cache.get("c"));
        assertEquals("image/png", cache.get("b"));
        // remove returns true only when the key was present.
        assertTrue(cache.remove("b"));
        assertFalse(cache.remove("b"));

        // Never enough free memory: each put evicts the least recently used entry, down to one.
        MemoryCache tight = new MemoryCache(Long.MAX_VALUE);
        tight.put("a", "1");
        // The pauses give each access a distinct time: a is put, then b, then a is read, so b is
        // the oldest when c's put evicts.
        Thread.sleep(5);
        tight.put("b", "2");
        Thread.sleep(5);
        assertEquals("1", tight.get("a"));
        Thread.sleep(5);
        tight.put("c", "3");
        assertNull("b was used least recently", tight.get("b"));
        assertEquals("1", tight.get("a"));
        assertEquals("3", tight.get("c"));
    }

    @Test
    public void md5MatchesRfc1321AndTheJdkForEveryPaddingLength() throws Exception {
        // Test vectors from RFC 1321.
        String[][] vectors = {
            {"", "d41d8cd98f00b204e9800998ecf8427e"},
            {"a", "0cc175b9c0f1b6a831c399e269772661"},
            {"abc", "900150983cd24fb0d6963f7d28e17f72"},
            {"message digest", "f96b697d7cb7938d525a2f31aaf161d0"},
            {"abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b"},
            {"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f"},
            {"12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57edf4a22be3c955ac49da2e2107b67a"},
        };
        for (String[] v : vectors) assertEquals(v[0], v[1], new StringDigest(v[0]).hexDigest());
        StringBuilder text = new StringBuilder();
        // The text is always `length` characters long when it is checked, cycling through '!' to
        // 'z'. Lengths 0 to 200 cross the 64-byte block size several times, including the lengths
        // where the 8-byte length field no longer fits in the last block.
        for (int length = 0; length <= 200; length++, text.append((char) ('!' + length % 90))) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes())) hex.append(String.format("%02x", b));
            assertEquals("length " + length, hex.toString(), new StringDigest(text.toString()).hexDigest());
        }
    }

    @Test
    public void zlibBodiesAreInflatedAndGarbageIsRefused() throws Exception {
        // Every page size up to 400 items, so the compressed data ends at each block boundary.
        StringBuilder page = new StringBuilder();
        // Each pass compresses the page before adding an item, so sizes grow from empty. The
        // i*7919%1000 numbers vary the text so the compressed output does not repeat a single
        // pattern.
        for (int i = 0; i < 400; i++) {
            byte[] plain = page.toString().getBytes("UTF-8");
            // The default Deflater writes the zlib format, with its header and Adler-32 trailer,
            // which InflateHelper must accept.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(plain);
            deflater.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf));
            assertArrayEquals(plain, InflateHelper.inflate(zipped.toByteArray()));
            page.append("<li>Message ").append(i * 7919 % 1000).append(" \u00e9</li>\n");
        }
        try {
            // Plain HTML is not a zlib stream and must raise IOException.
            InflateHelper.inflate("<html>not compressed</html>".getBytes("UTF-8"));
            fail("garbage must not inflate");
        } catch (IOException e) {
            // refused
        }
    }

    @Test
    public void markupBecomesListenerCallsInDocumentOrder() throws Exception {
        final List<String> events = new ArrayList<String>();
        SettingsLoader loader = new SettingsLoader();
        loader.setListener(new PageListener() {
            public void onStart() { events.add("start"); }
            public void onFinish() { events.add("finish"); }
            // An absent id prints as empty in the expected output, so getAttribute returns an
            // empty string rather than null here.
            public void onStartTag(String name, AttributeReader attrs) { events.add("<" + name + " id=" + attrs.getAttribute("id") + ">"); }
            public void onEndTag(String name) { events.add("</" + name + ">"); }
            public void onText(String text) { events.add(text); }
        });
        loader.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html><body><div id=\"menu\"><a href=\"/\">Home &amp; away</a></div><p>caf\u00e9<br/></p></body></html>").getBytes("UTF-8")));
        // The XML declaration yields no event, &amp; is decoded, UTF-8 text is decoded, and the
        // empty br element reports both a start tag and an end tag.
        assertEquals("[start, <html id=>, <body id=>, <div id=menu>, <a id=>, Home & away, </a>, </div>, <p id=>, caf\u00e9, <br id=>, </br>, </p>, </body>, </html>, finish]",
                events.toString());

        events.clear();
        try {
            // An unclosed p must raise LoadException after onStart has run but without onFinish.
            loader.parse(new ByteArrayInputStream("<html><p>open</html>".getBytes("UTF-8")));
            fail("a malformed page must fail");
        } catch (LoadException e) {
            assertEquals("start", events.get(0));
            assertFalse(events.contains("finish"));
        }
    }
}
