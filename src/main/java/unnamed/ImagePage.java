/*
 * Shows the current page's response body as one image. The image is decoded once, when the page is
 * built, and displayed on an ImageCanvas that carries PageMenu's commands.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ImagePage extends PageMenu {
    private ImageCanvas canvas;

    public ImagePage(PageSession session) {
        super(session);
        canvas = new ImageCanvas();

        addMenuCommands();
        canvas.setCommandListener(this);

        // If the image can't be decoded, the canvas shows an error message instead.
        try {
            byte[] body = session.navigator.currentPage.response.body;
            // Throwable is caught, so an Error raised while decoding also leaves a usable page.
            canvas.image = Image.createImage(body, 0, body.length);
        }
        catch (Throwable e) {
            canvas.image = null;
        }
    }

    // Overrides
    public final void setTitle(String s) {
        // ignore title
    }

    public final Displayable getDisplayable() {
        return canvas;
    }

    public final boolean isSpacerAllowed() {
        return true;
    }
}
