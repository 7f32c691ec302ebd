/*
 * Base for border and background drawers: borderWidth starts at 1, and each subclass draws into
 * the rectangle it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Painter {
    public int borderWidth;

    public Painter() {
        this.borderWidth = 1;
    }

    public abstract void paint(int x, int y, int width, int height, Graphics g);
}
