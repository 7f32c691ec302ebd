/*
 * Single shared loader that serves pages and images from bundled resources, from an in-memory
 * cache or from the network. load answers at once from a resource or a fresh cached copy;
 * otherwise it schedules a delayed task that checks the cache again, runs an HttpFetcher with
 * retries, stores new responses and reuses the cached copy on a 304. Every result or error reaches
 * the caller's ErrorListener through a separate callback timer, never on the caller's thread.
 * Pages served from the cache are recorded with numeric ids, sent with the next network fetch and
 * then forgotten.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class PageLoader
{
    /**
     * Passed to the MemoryCache when it is built.
     */
    private final int minFreeMemory = 100000;
    private MemoryCache cache;
    /**
     * Created eagerly; the private constructor makes getInstance the only way in.
     */
    private static PageLoader instance = new PageLoader();
    /**
     * Each Timer runs its tasks one at a time on its own thread, so images never queue behind page
     * loads and callbacks never wait on a fetch.
     */
    private Timer loadTimer = new Timer();
    private Timer imageTimer = new Timer();
    private Timer callbackTimer = new Timer();
    /**
     * Every network load waits this long before its task runs.
     */
    private int delayMs = 200;
    /**
     * Maps URL and referer strings to small ids for the access log; cleared each time the log is
     * built.
     */
    private Hashtable urlIds = new Hashtable();
    /**
     * AccessRecords added since the last build, in the order the accesses happened.
     */
    private Vector accessLog = new Vector();
    
    public static PageLoader getInstance()
    {
        return instance;
    }
    
    /**
     * Reads a bundled resource whole, one byte at a time, and wraps it as a 200 response with an
     * empty ETag and zero expiry, its MIME type taken from the name.
     */
    public HttpResponse loadResource(Url url) throws IOException
    {
        String urlString = Url.stripScheme(url.toString());
        InputStream inputStream = getClass().getResourceAsStream(urlString);
        if (inputStream == null)
        {
            throw new IOException("Resource not found: " + urlString);
        }
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        int readChar;
        try
        {
            while ((readChar = inputStream.read()) >= 0)
            {
                byteOutputStream.write(readChar);
            }
        }
        finally
        {
            inputStream.close();
        }
        return new HttpResponse(
                url,
                HttpConnection.HTTP_OK,
                "OK", 
                MimeTypes.mimeTypeOf(urlString), 
                "",
                byteOutputStream.toByteArray(), 
                0);        
    }
    
    /**
     * maxRetries counts attempts after the first. The returned Listener is the fetcher for network
     * loads; for resources and fresh cache hits the work is already done, so a NoOpListener is
     * returned.
     */
    public Listener load(final Url url, String userAgent, final ConnectionListener connectionListener, final ErrorListener callback, final int maxRetries, boolean tryCompression, final boolean preferCache, final String referer)
    {
        // Resources skip both the cache and the load timers, but the result still goes out through
        // the callback timer.
        if (url.isResource())
        {
            HttpResponse response;
            try
            {
                response = loadResource(url);
            } catch (final IOException e)
            {
                notifyCallback(callback, e, null);
                return new NoOpListener();
            }
            notifyCallback(callback, null, response);
            return new NoOpListener();
        }
        
        // A stale copy, or one skipped because preferCache is false, still lends its ETag so the
        // server can answer 304.
        String etag = "";
        HttpResponse resource = (HttpResponse)cache.get(url.toString());
        if (resource != null)
        {
            if (!resource.isExpired() && preferCache)
            {
                recordAccess(url, referer);
                notifyCallback(callback, null, resource);
                return new NoOpListener();
            }
            etag = resource.getEtag();
        }
        
        // Credentials are read here on the caller's thread, and the store is closed before the
        // task runs.
        SettingsStore settings = new SettingsStore();
        final HttpFetcher fetcher = new HttpFetcher(url, userAgent, settings.getUser(), settings.getPassword(), etag, tryCompression);
        settings.close();
        TimerTask timerTask = new TimerTask()
        {
            private final Url taskUrl = url;
            private final boolean taskPreferCache = preferCache;
            private final String taskReferer = referer;
            private final ErrorListener taskCallback = callback;
            private final HttpFetcher taskFetcher = fetcher;
            private final ConnectionListener taskConnectionListener = connectionListener;
            private final int taskMaxRetries = maxRetries;
            
            // Loops only to retry; each exit path notifies the callback exactly once.
            public void run()
            {
                int tries = 0;
                while (true)
                {
                    try
                    {
                        // Looked up again because another load may have filled the cache during
                        // the scheduling delay.
                        HttpResponse resource = (HttpResponse)cache.get(taskUrl.toString());
                        // If there's a copy in the cache and it isn't expired, then
                        // use it if that's what we prefer. Otherwise go straight to
                        // the network.
                        if (taskPreferCache && resource != null && !resource.isExpired())
                        {
                            recordAccess(taskUrl, taskReferer);
                            notifyCallback(taskCallback, null, resource);
                            return;
                        }
                        
                        // The access log is built, and cleared, on each attempt, so a retry sends
                        // only the accesses recorded since the last attempt.
                        HttpResponse fetched = taskFetcher.fetch(taskConnectionListener, buildAccessLog(), taskReferer);
                        
                        if (fetched != null)
                        {
                            // On a 304 when no cached copy was found, the 304 response itself goes
                            // to the callback.
                            if (fetched.getStatusCode() == HttpConnection.HTTP_NOT_MODIFIED)
                            {
                                // Re-use the cached copy.
                                if (resource != null)
                                {
                                    // The cached copy is returned without being stored again, so
                                    // its expiry stays as it was.
                                    fetched = resource;
                                }
                            }
                            else
                            {
                                // Copy possibly new, replace the old one in cache.
                                cache.put(taskUrl.toString(), fetched);
                            }
                        }
                        notifyCallback(taskCallback, null, fetched);
                        return;
                    }
                    catch (NetworkException e)
                    {
                        // 0 retries gives one attempt and 2 gives three; a retry starts at once,
                        // with no delay.
                        tries++;
                        if (tries > taskMaxRetries)
                        {
                            notifyCallback(taskCallback, e, null);
                            return;
                        }
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Clear the cache to free up memory
                        cache.clear();
                        // Then try again.
                        tries++;
                        if (tries > taskMaxRetries)
                        {
                            notifyCallback(taskCallback, new NetworkException(e.toString()), null);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        // A LoadException from a cancel or an AuthException from a rejected
                        // sign-in is reported at once; a cancelled fetcher keeps its flag set, so
                        // a retry would fail the same way.
                        notifyCallback(taskCallback, e, null);
                        return;
                    }
                }
            }
        };
        
        // Images are fetched on their own timer.
        if (MimeTypes.isImage(url.toString()))
        {
            imageTimer.schedule(timerTask, delayMs);
        }
        else
        {
            loadTimer.schedule(timerTask, delayMs);
        }
        
        // Cancelling the fetcher makes a pending or running fetch stop with a LoadException.
        return fetcher;
    }
    
    public void evict(String url)
    {
        cache.remove(url);
    }
    
    public void clear()
    {
        cache.clear();
    }
    
    /**
     * The filter matches cached entries whose content type contains "html", such as "text/html;
     * charset=utf-8".
     */
    public void removeHtmlEntries()
    {
        PageFilter pageFilter = new PageFilter()
        {
            public boolean accept(Object key, Object value)
            {
                HttpResponse r = (HttpResponse)value;
                if (r.getContentType().indexOf("html") >= 0)
                {
                    return true;
                }
                return false;
            }
        };
        cache.removeWhere(pageFilter);
    }
    
    private PageLoader()
    {
        cache = new MemoryCache(minFreeMemory);
    }

    /**
     * Posts the callback to the callback timer with zero delay, so it always runs off the caller's
     * thread; the lock covers only the scheduling.
     */
    private synchronized void notifyCallback(ErrorListener callback, Exception error, HttpResponse response)
    {
        final ErrorListener targetCallback = callback;
        final Exception targetError = error;
        final HttpResponse targetResponse = response;
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                targetCallback.onError(targetError, targetResponse);
            }
        };
        callbackTimer.schedule(timerTask, 0);
    }

    private synchronized void recordAccess(Url url, String referer)
    {   
        // Only non-image paths and paths mentioning the ad host are recorded.
        String urlString = url.toString();
        // Part 3 is the path; a URL without one is not recorded.
        String path = url.getPart(3);
        if ((path == null) || 
                (MimeTypes.isImage(path) && (path.indexOf("ad.pagevendor.example") < 0)))
        {
            return;
        }

        // Ids are the table size at insertion and are shared by pages and referers: page a with
        // referer b gives a=0 and b=1, then page c from a gives c=2 and reuses 0.
        Integer urlId = (Integer)urlIds.get(urlString);
        if (urlId == null)
        {
            urlId = new Integer(urlIds.size());
            urlIds.put(urlString, urlId);
        }

        Integer refererId = (Integer)urlIds.get(referer);
        if (refererId == null)
        {
            refererId = new Integer(urlIds.size());
            urlIds.put(referer, refererId);
        }
        
        // Seconds, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        AccessRecord access = new AccessRecord(this, urlId.intValue(), refererId.intValue(), timestamp);
        accessLog.addElement(access);
    }
    
    /**
     * Serializes as "id=url;" pairs, a space, then "urlId,refererId,seconds;" records, for example
     * "0=a;1=b; 0,1,42;"; the pairs follow Hashtable's enumeration order.
     */
    private synchronized String buildAccessLog()
    {
        // An empty string makes the fetcher leave out the browse-history header.
        if (urlIds.size() <= 0)
        {
            return "";
        }

        StringBuffer accessString = new StringBuffer();

        Enumeration urls = urlIds.keys();
        while (urls.hasMoreElements())
        {
            Object url = urls.nextElement();
            accessString.append(urlIds.get(url));
            accessString.append("=");
            accessString.append(url.toString());
            accessString.append(";");
        }
        
        accessString.append(" ");

        for (int element = 0; element < accessLog.size(); element++)
        {
            AccessRecord access = (AccessRecord)accessLog.elementAt(element);
            accessString.append(access.getUrlId());
            accessString.append(',');
            accessString.append(access.getRefererId());
            accessString.append(',');
            accessString.append(access.getTimestamp());
            accessString.append(';');
        }

        // Clearing here means each record goes out with at most one request, and the next batch
        // numbers its ids from 0 again.
        urlIds.clear();
        accessLog.removeAllElements();
        
        return accessString.toString();
    }
}
