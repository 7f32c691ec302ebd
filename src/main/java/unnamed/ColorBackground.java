/*
 * Paints a region by filling it with one fixed color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ColorBackground extends Background {
  private final int color;

  public ColorBackground(int c) {
    this.color = c;
  }

  public void paintRegion(int x, int y, int w, int h, Graphics g) {
    g.setColor(this.color);
    // Fills one pixel past w and h.
    g.fillRect(x, y, w + 1, h + 1);
  }
}
