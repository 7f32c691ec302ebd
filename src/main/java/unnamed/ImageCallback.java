package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Receives one loaded image, or null.
 */
public interface ImageCallback
{
    void onImageLoaded(Image image);
}
