/*
 * Shows a black splash screen with the app name, and the logo above it when the display allows,
 * then hands off to the start screen. The constructor loads the logo and starts a thread that
 * waits two seconds and then calls showStartScreen; paint runs independently on each repaint.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.norvofen.ui.Application;

// Splash screen showing the logo and the app's name.
public final class SplashCanvas extends Canvas implements Runnable {
  private Application app;
  private Image logo;
  
  public SplashCanvas(Application app) {
    this.app = app;
    
    try {
      logo = Image.createImage("/appicons/epic_norvofen.png");
    } catch (IOException e) {
      // A failed load leaves logo null, so paint draws the text alone.
      logo = null;
    }
    
    // The two-second wait starts at construction, not when the canvas is first shown.
    new Thread(this).start();
  }
  
  // Shows the splash for two seconds before transitioning to the main app.
  public final void run() {
    try {
      // An interrupt only cuts the wait short; the start screen is still shown.
      Thread.sleep(2000);
    } catch (InterruptedException e) {
    }
    
    app.showStartScreen();
  }
  
  // Called to paint the canvas.
  public final void paint(Graphics g) {
    Font font;
    
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    
    g.setFont(font);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    // Only use the logo if the display has enough colors and room.
    Display display;
    
    display = Display.getDisplay(app);
    
    // The logo needs 256 colors on a color display or 8 gray levels on a monochrome one; otherwise
    // only centered text is drawn.
    if (!(display.isColor() && display.numColors() >= 256 || !display.isColor() && display.numColors() >= 8)) {
      g.setColor(255, 255, 255);
      g.drawString("chatterbox", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    
    if (logo != null && getHeight() > logo.getHeight() + 1 + font.getBaselinePosition()) {
      int h;
      
      // Logo plus a one-pixel gap plus text baseline; e.g. logo 40 and baseline 12 give h=53, so
      // on a 100-pixel canvas the logo starts at y=23 and the text at y=64.
      h = logo.getHeight() + 1 + font.getBaselinePosition();
      
      g.drawImage(logo, getWidth() / 2, (getHeight() - h) / 2, Graphics.TOP | Graphics.HCENTER);
      
      g.setColor(255, 255, 255);
      g.drawString("chatterbox", getWidth() / 2, (getHeight() - h) / 2 + logo.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
    } else {
      g.setColor(255, 255, 255);
      g.drawString("chatterbox", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }
}
