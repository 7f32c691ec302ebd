/*
 * Shows an image as the background of a ChoiceList once an ImageListener callback delivers it.
 * setStyle re-applies the stored image after a style change, since the style may install a new
 * background.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Displays an image.
 * Redraws itself once a new image is available.
 */
public class ImageItem extends ChoiceList implements ImageListener
{
    public Image image;
    public int imageAlign;

    public ImageItem(String tag, int level)
    {
        super(tag, level);
    }

    public synchronized void setStyle(StyleSpec style)
    {
        super.setStyle(style);
        onDone();
    }

    public synchronized void onDone()
    {
        onImage(image, imageAlign);
    }

    public synchronized void onImage(Image img, int align)
    {
        this.imageAlign = align;
        this.image = img;
        // The image and alignment are always stored, but only pushed and repainted when the
        // background is an ImageCell.
        if (super.background != null && super.background instanceof ImageCell)
        {
            ((ImageCell) super.background).setBackground(img, align);
            repaint();
        }
    }
}
