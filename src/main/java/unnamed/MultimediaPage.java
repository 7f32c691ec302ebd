package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class MultimediaPage extends PageMenu {
    private ImageCanvas canvas;

    public MultimediaPage(PageSession session) {
        super(session);
        canvas = new ImageCanvas();

        addMenuCommands();
        canvas.setCommandListener(this);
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

    public final void onDocumentEnd() {
        super.onDocumentEnd();

        byte[] body = session.navigator.currentPage.response.body;

        // skip first part
        int i = 0;
        while (i < body.length && body[i++] != 0);
        if (i == body.length) return;

        try {
            do {
                String mime;
                int n, len;

                // read MIME type
                n = i;
                while (i < body.length && body[i++] != 0);
                mime = new String(body, n, i - n - 1);

                // read body length
                n = i;
                while (i < body.length && body[i++] != 0);
                len = Integer.parseInt(new String(body, n, i - n - 1));

                // decode the part if it's one of the image types we can display
                if (mime.indexOf("image/png") == 0 || mime.indexOf("image/jpeg") == 0) {
                    // If the image can't be decoded, the canvas shows an error message instead.
                    try {
                        canvas.image = Image.createImage(body, i, len);
                    }
                    catch (Throwable e) {
                        canvas.image = null;
                    }
                }

                i += len;
            } while (i < body.length);
        }
        catch (Throwable e) {
            // malformed or unreadable data
            canvas.image = null;
        }
    }
}
