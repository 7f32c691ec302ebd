/*
 * Receives each loaded image with an alignment value, then a completion call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageListener
{
    void onImage(Image image, int align);
    void onDone();
}
