/*
 * Supplies small list icons by key through an ImageCallback, either at once or later from a
 * background timer thread. getIcon looks in a shared Hashtable first, then in PNGs bundled under
 * /listicons, and otherwise queues a FetchRunnable whose fetchIcon downloads the icon over HTTP
 * and caches it. The cache exists only on displays with enough colours and when the bundled
 * default icon loads; without it every request gets null. Code that touches the cache holds this
 * object's lock, and dispose ends both the cache and the timer.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import com.norvofen.ui.Application;

public final class IconCache {

    // App reference
    private Application app;

    // The cache must be locked while in use
    private Hashtable cache;

    // Icon images
    public Image defaultIcon;

    // Separate thread to fetch icons
    private Timer timer;

    // Icon size
    private String iconSize;

    // Constructor
    public IconCache(Application app) {
        // Save app
        this.app = app;

        // Create the cache
        Display display = Display.getDisplay(app);
        Image defaultImage;
        // Colour screens need at least 256 colours and monochrome ones at least 8 grey levels;
        // below that, or when the bundled default icon cannot be loaded, the cache stays null and
        // getIcon answers every request with null.
        if((display.isColor() && display.numColors() >= 256) || (!display.isColor() && display.numColors() >= 8)) {
            if((defaultImage = loadBundledIcon("default")) == null) {
                this.cache = null;
                this.defaultIcon = null;
            } else {
                this.cache = new Hashtable();
                this.defaultIcon = defaultImage;
            }
        } else {
            this.cache = null;
            this.defaultIcon = null;
        }

        // Create timer
        this.timer = new Timer();

        // Get icon size
        this.iconSize = app.getAppProperty("Norvofen-List-Icon-Size");
        // The size string becomes a path segment of the download address, so it falls back to
        // 13x13 when the application property is absent.
        if(this.iconSize == null) {
            this.iconSize = "13x13";
        }
    }

    // Dispose the icon cache
    public final synchronized void dispose() {
        // With cache null, later getIcon calls deliver null before they reach the timer, so no new
        // fetch is queued after dispose.
        this.cache = null;
        this.defaultIcon = null;
        this.timer.cancel();
        this.timer = null;
    }

    // Task that fetches an icon in the background
    private final class FetchRunnable extends TimerTask {

        // Variables
        private final String key;
        private final ImageCallback callback;
        private final IconCache owner;

        // Constructor
        FetchRunnable(IconCache cache, String key, ImageCallback callback) {
            this.owner = cache;
            this.key = key;
            this.callback = callback;
        }

        // Run the fetch
        public final void run() {
            IconCache.runFetch(this.owner, this.key, this.callback);
        }
    }

    // Get icon
    public final synchronized void getIcon(String key, ImageCallback callback) {
        // Is there an icon cache?
        if(this.cache == null) {
            callback.onImageLoaded(null);
            return;
        }

        // Normalize key
        if(key == null || key.length() == 0) {
            // A null or empty key maps to the default icon, and lowercasing makes keys such as
            // Mail and mail share one entry.
            key = "default";
        }
        key = key.toLowerCase();

        // Get image
        if(this.cache.containsKey(key)) {
            callback.onImageLoaded((Image)this.cache.get(key));
            return;
        }

        // Try a bundled icon, otherwise fetch it in the background
        Image bundledImage;
        if((bundledImage = loadBundledIcon(key)) == null) {
            // Delay 0 queues the fetch behind earlier tasks on the timer's single thread, and the
            // callback later runs on that thread. Two requests for one key can both be queued; the
            // recheck in fetchIcon lets the second reuse what the first stored.
            this.timer.schedule(new FetchRunnable(this, key, callback), 0L);
            return;
        }

        // Store icon in cache and return
        this.cache.put(key, bundledImage);
        callback.onImageLoaded(bundledImage);
    }

    // Load bundled icon
    private static Image loadBundledIcon(String key) {
        try {
            return Image.createImage("/listicons/" + key + ".png");
        } catch(IOException e) {
            return null;
        }
    }

    // Fetch icon
    private void fetchIcon(String key, ImageCallback callback) {
        try {
            HttpFetcher req;
            HttpResponse resp;

            // Re-check if icon exists
            synchronized(this) {
                // Needed because an earlier queued task may have stored this key after getIcon
                // scheduled this one.
                if(this.cache.containsKey(key)) {
                    callback.onImageLoaded((Image)this.cache.get(key));
                    return;
                }
            }

            // Request icon
            StringBuffer url = new StringBuffer();
            url.append("http://images.vendor.example/7d5.001/mobile/");
            url.append("icons/");
            url.append(this.iconSize);
            url.append("/png/");
            TextUtils.appendIdentifier(url, key);
            url.append(".png");
            Url iconUrl = new Url(url.toString());
            SettingsStore settings = new SettingsStore();
            req = new HttpFetcher(
                iconUrl,
                app.getUserAgent(),
                settings.getUser(),
                settings.getPassword(),
                "",
                false
            );
            settings.close();
            resp = req.fetch(null, null, null);
            // Any content type not starting with image/png counts as failure; the default icon is
            // cached under the key, so later requests for it skip the network.
            if(resp.getContentType() == null || resp.getContentType().indexOf("image/png") != 0) {
                // Fail
                synchronized(this) {
                    // A dispose during the download leaves nothing to cache or deliver to.
                    if(this.cache == null) return;
                    this.cache.put(key, this.defaultIcon);
                    callback.onImageLoaded(this.defaultIcon);
                }
                return;
            }

            // Create image
            synchronized(this) {
                if(this.cache == null) return;
                // Create image and store in cache; data that is no image fails as a download does
                Image image;
                try {
                    image = Image.createImage(resp.getBody(), 0, resp.getBody().length);
                } catch(IllegalArgumentException e) {
                    throw new NetworkException("Invalid icon data");
                }
                this.cache.put(key, image);
                // Fetching the key default also replaces defaultIcon, which later failures then
                // hand out.
                if(key.compareTo("default") == 0) {
                    this.defaultIcon = image;
                }

                // Return icon
                callback.onImageLoaded(image);
            }

        } catch(AuthException e) {

            // Leave the icon undelivered

        } catch(LoadException e) {

            // Leave the icon undelivered

        } catch(NetworkException e) {

            // Fail
            synchronized(this) {
                // Unlike AuthException above, which caches and delivers nothing so a later getIcon
                // retries the download, this failure caches the default icon for the key.
                if(this.cache == null) return;
                this.cache.put(key, this.defaultIcon);
                callback.onImageLoaded(this.defaultIcon);
            }

        }
    }

    // Runs the fetch for the timer task
    public static void runFetch(IconCache iconCache, String key, ImageCallback callback) {
        iconCache.fetchIcon(key, callback);
    }
}
