/*
 * Loads an image through PageLoader with the cache preferred and a single network attempt, then
 * hands the callback the decoded body, the bundled /onepix.png placeholder when decoding fails, or
 * null if even the placeholder cannot be made. The callback runs on PageLoader's callback thread.
 */
package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
    private Application application;
    
    public ImageLoader(Application application)
    {
        this.application = application;
    }
    
    public synchronized void loadImage(String url, String referer, final ImageCallback callback)
    {
        ErrorListener errorListener = new ErrorListener()
        {
            private final ImageCallback targetCallback = callback;
            public void onError(Exception e, HttpResponse response)
            {
                // Fall back to the placeholder image unless the response decodes.
                Image image = null;
                try
                {
                    // Created first, so a body that fails to decode leaves the placeholder in
                    // place.
                    image = Image.createImage("/onepix.png");
                    if (response != null)
                    {
                        image = Image.createImage(response.getBody(), 0, response.getBody().length);
                    }
                }
                catch (Exception ex)
                {
                }
                targetCallback.onImageLoaded(image);
            }
        };
        PageLoader.getInstance().load(new Url(url), application.getUserAgent(), null, errorListener, 0, false, true, referer);
    }
}
