/*
 * Integration tests that send real requests through HttpFetcher and PageLoader to the server that
 * Phone starts with the application, covering sign-in, session cookies, caching, compression,
 * browse history and gateway moves. phone() starts the application once with empty stored
 * credentials. Each test then makes its own account with newUser, and clean() empties the cookie
 * jar, the gateway URLs and the loader's cache first, so no test inherits another's session or
 * cached pages. Assertions check both the returned HttpResponse and the server's log lines, which
 * lines() finds by the request URL. unique() gives each URL a counter and a nanoTime suffix, so
 * each URL's log lines belong to one request sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norvofen.ui.Application;

/** The gateway protocol through HttpFetcher and PageLoader, against the stand-in. */
public class ProtocolTest {
    /**
     * Paths are appended with no leading slash, so this base must keep its trailing slash.
     */
    private static final String HOME = "http://user.waveline.example/";
    /**
     * The space and the '&' are characters that must be encoded in the sign-up query for the
     * account to be created with this password.
     */
    private static final String PASSWORD = "open sesame&1";
    private static Application app;
    /**
     * Shared by newUser and unique and incremented in each, so generated names differ even when
     * nanoTime repeats.
     */
    private static int serial;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.stub();
        app = Phone.start();
        // Empties the stored credentials, then waits until a ChoiceList titled "Sign in as:"
        // appears, so tests start only once the application shows that list.
        credentials("", "");
        Phone.await(ChoiceList.class, l -> "Sign in as:".equals(l.getTitle()));
    }

    @AfterClass
    public static void signOut() {
        // newUser stored the last test's account, so the stored credentials are emptied again on
        // the way out.
        credentials("", "");
        fresh();
    }

    @Before
    public void clean() {
        fresh();
    }

    /**
     * Cookies are cleared so a test's first request meets the sign-in challenge, gateway URLs are
     * reset in case serverMovesTheGatewayAddress moved them, and the loader's cache is emptied so
     * no test is served another's pages.
     */
    private static void fresh() {
        CookieJar.clear();
        GatewayUrls.resetUrls();
        PageLoader.getInstance().clear();
    }

    private static void credentials(String user, String password) {
        SettingsStore settings = new SettingsStore();
        settings.setUser(user);
        settings.setPassword(password);
        settings.close();
    }

    /** Creates an account as the new-user screen does, and stores it as the signed-in user. */
    private static String newUser() throws Exception {
        // For example, serial 3 and a nanoTime ending in 12345 give "proto3n12345".
        String user = "proto" + (++serial) + "n" + System.nanoTime() % 100000;
        // The sign-up request itself authenticates as newusersignup with that same word as its
        // password.
        HttpResponse created = fetch(app.getSignupUrl(user, PASSWORD).toString(), "newusersignup", "newusersignup", false);
        assertEquals(created.getMessage(), 201, created.getStatusCode());
        // Drops the sign-up session's cookies so the new user's first request goes through the
        // challenge.
        CookieJar.clear();
        credentials(user, PASSWORD);
        return user;
    }

    private static HttpResponse fetch(String url, String user, String password, boolean zip) throws Exception {
        return new HttpFetcher(new Url(url), app.getUserAgent(), user, password, "", zip).fetch(null, null, null);
    }

    /** A page through PageLoader, waiting for its callback. */
    private static HttpResponse load(String url, boolean preferCache, String referer) throws Exception {
        final ArrayBlockingQueue<Object[]> answer = new ArrayBlockingQueue<Object[]>(1);
        // The callback runs on the loader's side and hands the error and response pair to this
        // thread through the capacity-one queue.
        PageLoader.getInstance().load(new Url(url), app.getUserAgent(), null, (e, r) -> answer.add(new Object[] {e, r}), 0, false, preferCache, referer);
        Object[] got = answer.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer for " + url, got);
        // Rethrows the loader's error so the test fails with it rather than with a null response.
        if (got[0] != null) throw (Exception) got[0];
        return (HttpResponse) got[1];
    }

    /** The stand-in's log lines for this target (it logs after answering, so wait for the count). */
    private static List<String> lines(final String target, final int count) throws Exception {
        // The surrounding spaces match the URL as a whole log field, so a URL does not match lines
        // for a longer one that starts with it.
        Phone.waitUntil(count + " log lines for " + target, () -> Phone.logLines(" " + target + " ").size() >= count);
        // The pause lets any further line for the target arrive too, so exact-size checks such as
        // the one in the cache test see extra requests.
        Thread.sleep(300);
        return Phone.logLines(" " + target + " ");
    }

    private static String unique(String path) {
        // For example, unique("tabs/") with serial 4 gives HOME + "tabs/?t=5n" followed by the
        // current nanoTime.
        return HOME + path + "?t=" + (++serial) + "n" + System.nanoTime();
    }

    @Test
    public void handshakeSignsInAndReturnsThePage() throws Exception {
        String user = newUser();
        String url = unique("");
        final List<Integer> progress = new ArrayList<Integer>();
        HttpResponse page = new HttpFetcher(new Url(url), app.getUserAgent(), user, PASSWORD, "", false).fetch(progress::add, null, null);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getContentType());
        assertEquals(url, page.getUrl().toString());
        assertTrue(new String(page.getBody(), "UTF-8").contains("<title>Hi " + user + "</title>"));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        // The handshake takes two requests: an anonymous one answered 401 with a challenge, then
        // one signed in as the user and answered 200.
        assertEquals(Arrays.asList("- " + url + " 401  (challenge)", user + " " + url + " 200  (signed in)"), lines(url, 2));
    }

    @Test
    public void rejectedPasswordAndCancelledLoadsFail() throws Exception {
        String user = newUser();
        // A wrong password and an unknown user must both fail with the same AuthException message.
        for (String[] login : new String[][] {{user, "wrong"}, {"nobody" + System.nanoTime(), PASSWORD}}) {
            try {
                fetch(unique(""), login[0], login[1], false);
                fail("signed in as " + login[0] + " with " + login[1]);
            } catch (AuthException e) {
                assertEquals("Unable to sign in. Check your username and password.", e.getMessage());
            }
        }
        String url = unique("about/");
        HttpFetcher cancelled = new HttpFetcher(new Url(url), app.getUserAgent(), user, PASSWORD, "", false);
        // Cancelling before fetch makes fetch throw LoadException.
        cancelled.cancel();
        try {
            cancelled.fetch(null, null, null);
            fail("a cancelled fetch went on");
        } catch (LoadException e) {
            // stopped before it opened a connection
        }
        final ArrayBlockingQueue<Object> answer = new ArrayBlockingQueue<Object>(1);
        // The load is cancelled right after it starts, and the callback must report a
        // LoadException instead of a page.
        PageLoader.getInstance().load(new Url(url), app.getUserAgent(), null, (e, r) -> answer.add(e != null ? e : r), 3, false, false, "").cancel();
        assertTrue(answer.poll(20, TimeUnit.SECONDS) instanceof LoadException);
        // Neither cancelled request may appear in the server's log.
        assertEquals(0, Phone.logLines(" " + url + " ").size());
    }

    @Test
    public void sessionCookieLetsLaterRequestsSkipTheChallenge() throws Exception {
        String user = newUser();
        String first = unique("tabs/"), second = unique("tabs/"), afterClear = unique("tabs/");
        fetch(first, user, PASSWORD, false);
        assertTrue(lines(first, 2).get(0).endsWith("(challenge)"));
        fetch(second, user, PASSWORD, false);
        // The session cookie from the first fetch makes this a single signed-in request with no
        // challenge line.
        assertEquals(Arrays.asList(user + " " + second + " 200"), lines(second, 1));
        CookieJar.clear();
        fetch(afterClear, user, PASSWORD, false);
        assertTrue(lines(afterClear, 2).get(0).endsWith("(challenge)"));
    }

    @Test
    public void cacheServesFreshCopiesAndRevalidatesExpiredOnes() throws Exception {
        String user = newUser();
        // Sent with Expires 10 minutes ahead; the body counts the server's fetches.
        String cached = unique("meta/cached/");
        HttpResponse first = load(cached, true, "");
        assertTrue(new String(first.getBody(), "UTF-8").contains("sent this page 1 time(s)"));
        assertSame(first, load(cached, true, ""));
        assertEquals(2, lines(cached, 2).size());
        // Without preferCache the page is fetched again, so the server's count reaches 2.
        assertTrue(new String(load(cached, false, "").getBody(), "UTF-8").contains("sent this page 2 time(s)"));
        // Sent without Expires: stale at once, asked again with its ETag, and the 304 keeps the body.
        String stale = unique("tabs/");
        HttpResponse page = load(stale, true, "");
        assertTrue(page.getEtag().length() > 0);
        assertSame(page, load(stale, true, ""));
        assertEquals(user + " " + stale + " 304", lines(stale, 2).get(1));
    }

    @Test
    public void compressedBodiesAreInflated() throws Exception {
        String user = newUser();
        String[][] cases = {{"tabs/", "text/html"}, {"kinds/media/", "x-application/norvofen-multimedia"}};
        for (String[] c : cases) {
            // The plain copy comes from the fixed URL, and the compressed one from a unique URL
            // whose log line must mark it as zipped.
            HttpResponse plain = fetch(HOME + c[0], user, PASSWORD, false);
            String url = unique(c[0]);
            HttpResponse zipped = fetch(url, user, PASSWORD, true);
            assertTrue(lines(url, 1).get(0).contains("(zip "));
            assertEquals(c[1], zipped.getContentType());
            assertEquals(c[1], plain.getContentType());
            // After inflation the bytes must equal the uncompressed body exactly, for both an HTML
            // page and a multimedia type.
            assertTrue(Arrays.equals(plain.getBody(), zipped.getBody()));
        }
    }

    @Test
    public void browseHistoryReportsPagesShownFromTheCache() throws Exception {
        newUser();
        // Captures the server's count of cache-shown pages and, when present, the last such URL.
        Pattern seen = Pattern.compile("cache this session: (\\d+)(?: \\(last: ([^)\\s]+)\\))?");
        Matcher before = seen.matcher(new String(load(HOME + "about/", false, "").getBody(), "UTF-8"));
        assertTrue(before.find());
        String cached = unique("meta/cached/");
        // The first load is a network fetch, and the second, with preferCache and a referer, is
        // served from the cache, so the count rises by exactly one.
        load(cached, true, "");
        load(cached, true, HOME);
        String about = new String(load(HOME + "about/", false, HOME + "tabs/").getBody(), "UTF-8");
        Matcher after = seen.matcher(about);
        assertTrue(about, after.find());
        assertEquals(Integer.parseInt(before.group(1)) + 1, Integer.parseInt(after.group(1)));
        assertEquals(cached, after.group(2));
        assertTrue(about.contains("You came from: " + HOME + "tabs/"));
    }

    @Test
    public void serverMovesTheGatewayAddress() throws Exception {
        String user = newUser();
        try {
            // The body still names the old gateway, and the response moves later requests to
            // gateway-b.
            assertTrue(new String(fetch(HOME + "gateway/?use=b", user, PASSWORD, false).getBody(), "UTF-8").contains("through the gateway gateway.example."));
            assertEquals("http://gateway-b.example/", GatewayUrls.getBaseUrl(new Url(HOME)));
            // The moved base keeps the page's scheme, so an https page gets an https gateway.
            assertEquals("https://gateway-b.example/", GatewayUrls.getBaseUrl(new Url("https://user.waveline.example/")));
            assertTrue(new String(fetch(HOME + "gateway/", user, PASSWORD, false).getBody(), "UTF-8").contains("through the gateway gateway-b.example."));
        } finally {
            // Reset in finally so a failure here cannot leave later tests on the moved gateway.
            GatewayUrls.resetUrls();
        }
        assertEquals("http://gateway.example/", GatewayUrls.getBaseUrl(new Url(HOME)));
    }
}
