package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows screens and gives canvases their backgrounds.
 */
public final class PageUtils {
  public static void show(Display display, Displayable screen) {
    display.setCurrent(screen);
  }

  /**
   * Gives the canvas its registered style with an empty ImageCell of its own. The registered
   * styles share one ImageCell, so a page background set on it would show on every other canvas
   * of that style.
   */
  public static void applyDefaultBackground(UiCanvas screen) {
    StyleSpec style = (StyleSpec) StyleRegistry.styles.get(screen.getStyleKey());
    screen.setStyle(style.withBackground(new ImageCell()));
  }

  public static void resetBackground(UiCanvas screen) {
    applyDefaultBackground(screen);
  }

  /**
   * Loads the body's background image (its background attribute, else url(...) in its style),
   * resolved against the page URL, and hands it to the screen centered: an ImageListener (a list)
   * through onImage, any other canvas through its ImageCell.
   */
  public static void loadBackground(AttributeReader attrs, ImageLoader imageLoader, Url baseUrl, final UiCanvas screen) {
    String src = attrs.getAttribute("background");
    String style = attrs.getAttribute("style");
    int start = style.indexOf("url(");
    int end = style.indexOf(')', start);
    if (src.length() == 0 && start >= 0 && end > start + 4) {
      src = style.substring(start + 4, end);
    }

    if (src.length() == 0) {
      return;
    }

    try {
      String url = Url.resolve(baseUrl, new Url(src)).toString();
      applyDefaultBackground(screen);
      imageLoader.loadImage(url, baseUrl.toString(), new ImageCallback() {
        public void onImageLoaded(Image image) {
          int align = Graphics.HCENTER | Graphics.VCENTER;
          if (image == null) {
            return;
          } else if (screen instanceof ImageListener) {
            ((ImageListener) screen).onImage(image, align);
          } else {
            ((ImageCell) screen.background).setBackground(image, align);
            screen.repaint();
          }
        }
      });
    } catch (InvalidUrlException e) {
    }
  }
}
