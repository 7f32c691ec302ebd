package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the background of a canvas or an item.
 */
public abstract class Background {
  /**
   * Widget uses it as the border width when the item has no foreground painter. A fill takes no
   * room, so it defaults to 0.
   */
  public int borderWidth;

  public abstract void paintRegion(int x, int y, int w, int h, Graphics g);

  /**
   * One animation step; true when the background changed and the canvas must be repainted.
   */
  public boolean tick() {
    return false;
  }
}
