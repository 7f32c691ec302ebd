/*
 * Shows a response body as a decoded image on an ImageCanvas with the shared menu commands; a body
 * that fails to decode leaves the canvas image null.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ImageScreen extends MenuScreen
{
    private ImageCanvas canvas;

    public ImageScreen(BrowserTab browser, HttpResponse response)
    {
        super(browser, response);
        
        canvas = new ImageCanvas();
        addMenuCommands();
        canvas.setCommandListener(this);
        // Grab the HTTP body data and create the image object.
        try
        {
            byte[] imageData = response.getBody();
            canvas.image = Image.createImage(imageData, 0, imageData.length);
        }
        catch (Throwable error)
        {
            error.printStackTrace();
            canvas.image = null;
        }
    }
    
    public Displayable getDisplayable()
    {
        return canvas;
    }
    public boolean allowsSpacer()
    {
        return true;
    }
}
