/*
 * Draws one image on a canvas. Along any axis where the image is smaller than the screen, it is
 * centred; where it is larger, the arrow keys scroll it in 20-pixel steps. keyPressed updates the
 * offsets and requests a repaint, and paint reads them. If there is no image, or drawing it throws
 * an Error, a message is drawn instead.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas {
    public Image image;
    /**
     * Scroll position of the screen's top-left corner within the image, kept by keyPressed between
     * 0 and image size minus screen size.
     */
    private int offsetX;
    private int offsetY;

    public ImageCanvas() {
        super();
        image = null;
        offsetX = 0;
        offsetY = 0;
    }

    public final void paint(Graphics g) {
        int disWidth = getWidth();
        int disHeight = getHeight();

        if (image != null) {
            int anchorX = Graphics.LEFT;
            int anchorY = Graphics.TOP;

            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();

            // The offsets are negated so that scrolling right or down moves the image left or up.
            int translateX = -offsetX;
            int translateY = -offsetY;

            // Centring uses the screen midpoint with an HCENTER anchor. offsetX stays 0 here,
            // because keyPressed clamps it. Example: a 100-wide image on a 240-wide screen spans x
            // 70 to 170, and the white bars cover 0 to 71 and 170 onward.
            if (imgWidth < disWidth) {
                translateX += (disWidth / 2);
                anchorX = Graphics.HCENTER;

                // clear left and right edges
                g.setColor(255, 255, 255);
                // The +1 covers the pixel lost when an odd difference is halved. The second bar's
                // width may run past the screen edge, and drawing outside the screen is clipped.
                g.fillRect(0, 0, (disWidth - imgWidth) / 2 + 1, disHeight);
                g.fillRect((disWidth + imgWidth) / 2, 0, disWidth, disHeight);
            }

            if (imgHeight < disHeight) {
                translateY += (disHeight / 2);
                anchorY = Graphics.VCENTER;

                // clear top and bottom edges
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, disWidth, (disHeight - imgHeight) / 2 + 1);
                g.fillRect(0, (disHeight + imgHeight) / 2, disWidth, disHeight);
            }

            try {
                g.drawImage(image, translateX, translateY, anchorX | anchorY);
            }
            catch (java.lang.Error e) {
                // Dropping the image after an Error makes the fallback block below draw the
                // message in this same paint.
                image = null;
            }
        }

        if (image == null) {
            // clear background
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, disWidth, disHeight);

            // draw default error message
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.drawString("Unable to display image", disWidth / 2, disHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        if (image == null) return;

        switch (getGameAction(keyCode)) {
        case LEFT:
            offsetX -= 20;
            if (offsetX < 0) offsetX = 0;
            repaint();
            break;

        case RIGHT:
            offsetX += 20;
            // The upper bound is image width minus screen width, for example 500 - 240 = 260. For
            // a narrower image it goes negative, and the next line pulls it back to 0.
            if (offsetX > image.getWidth() - getWidth()) offsetX = image.getWidth() - getWidth();
            if (offsetX < 0) offsetX = 0;
            repaint();
            break;

        case UP:
            offsetY -= 20;
            if (offsetY < 0) offsetY = 0;
            repaint();
            break;

        case DOWN:
            offsetY += 20;
            if (offsetY > image.getHeight() - getHeight()) offsetY = image.getHeight() - getHeight();
            if (offsetY < 0) offsetY = 0;
            repaint();
            break;

        default:
            // ignore
            break;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Held keys keep scrolling because repeats reuse the press logic.
        keyPressed(keyCode);
    }
}
