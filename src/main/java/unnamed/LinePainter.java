package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a line border of the given color, width pixels thick, inside the painted box.
 */
public class LinePainter extends Painter {
  private final int color;

  public LinePainter(int color, int width) {
    this.color = color;
    this.borderWidth = width;
  }

  public void paint(int x, int y, int width, int height, Graphics g) {
    g.setColor(color);
    for (int i = 0; i < borderWidth; ++i) {
      g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
    }
  }
}
