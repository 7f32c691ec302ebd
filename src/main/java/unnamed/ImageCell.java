package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Background of the list and form styles: fills the area white and draws the image given to
 * setBackground, if any.
 */
public class ImageCell extends Background {
  private Image image;
  private int align;

  /**
   * align is a Graphics anchor: the image is anchored at the matching point of the area, e.g.
   * HCENTER | VCENTER centers it. A null image leaves the plain fill.
   */
  public void setBackground(Image image, int align) {
    this.image = image;
    this.align = align;
  }

  public void paintRegion(int x, int y, int w, int h, Graphics g) {
    g.setColor(16777215);
    g.fillRect(x, y, w, h);
    if (image != null) {
      int anchorX = (align & Graphics.HCENTER) != 0 ? x + w / 2 : (align & Graphics.RIGHT) != 0 ? x + w : x;
      int anchorY = (align & Graphics.VCENTER) != 0 ? y + h / 2 : (align & Graphics.BOTTOM) != 0 ? y + h : y;
      g.drawImage(image, anchorX, anchorY, align);
    }
  }
}
