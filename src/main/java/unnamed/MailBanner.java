package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The envelope shown beside the "[You have mail!]" entry of a list.
 */
public final class MailBanner {
  public static Image createBanner(ChoiceList list) {
    // As tall as a line of the list's text and half as wide again.
    Font font = list.style == null ? StyleRegistry.defaultFont : list.style.font;
    int height = font.getHeight();
    int width = height * 3 / 2;
    // A new mutable image is white.
    Image banner = Image.createImage(width, height);
    Graphics g = banner.getGraphics();
    g.setColor(13369344);
    g.drawRect(0, 0, width - 1, height - 1);
    g.drawLine(0, 0, width / 2, height / 2);
    g.drawLine(width - 1, 0, width / 2, height / 2);
    return banner;
  }
}
