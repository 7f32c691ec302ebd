/*
 * Lays out and draws text with an optional image beside, above, below or centred over it.
 * layoutContent sizes the text in the space the icon leaves and stores the icon width, height and
 * a vertical offset in fields. paintContent reads those fields, so a layout must have run since
 * the icon was set. setImage marks the layout invalid so that the next measure recomputes them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends TextItem {
   public Image icon;
   private int alignment = Graphics.LEFT;
   private int iconHeight;
   private int iconWidth;
   /**
    * Vertical shift that centres shorter text against a taller side icon.
    */
   private int iconOffset;

   public IconItem(String text, Image icon, StyleSpec style) {
      super(null, text, 1, style);
      if (icon != null) {
         this.setImage(icon);
      }
   }

   public String getTypeName() {
      return "icon";
   }

   public void layoutContent(int maxWidth, int maxHeight) {
      if (this.icon == null) {
         super.layoutContent(maxWidth, maxHeight);
      } else {
         this.iconWidth = this.icon.getWidth();
         this.iconHeight = this.icon.getHeight();
         // Side icons reserve their width plus spacingX, and the text is laid out in what
         // remains.
         if (this.alignment == Graphics.LEFT || this.alignment == Graphics.RIGHT) {
            this.iconWidth += this.spacingX;
            maxWidth -= this.iconWidth;
            super.layoutContent(maxWidth, maxHeight);
            if (this.iconHeight > this.contentHeight) {
               // Example: a 20-pixel icon beside 12-pixel text gives an offset of 4 and a content
               // height of 20.
               this.iconOffset = (this.iconHeight - this.contentHeight) / 2;
               this.contentHeight = this.iconHeight;
            } else {
               this.iconOffset = 0;
            }

            // With a right icon and fixed size, the text area takes the full width left over, so
            // the icon lands at the far edge.
            if (this.fixedSize && this.alignment == Graphics.RIGHT) {
               this.contentWidth = maxWidth;
            }

            this.contentWidth += this.iconWidth;
         } else {
            // Top or bottom icons stack: height grows by the icon plus spacingY, and width is
            // the wider of icon and text.
            this.iconHeight += this.spacingY;
            super.layoutContent(maxWidth, maxHeight);
            this.contentHeight += this.iconHeight;
            if (this.iconWidth > this.contentWidth) {
               this.contentWidth = this.iconWidth;
            }
         }
      }

   }

   public void paintContent(int x, int y, int baseX, int maxX, Graphics g) {
      if (this.icon != null) {
         if (this.alignment == Graphics.LEFT) {
            g.drawImage(this.icon, x, y, Graphics.TOP | Graphics.LEFT);
            // iconWidth already includes spacingX, so the text starts past the gap.
            x += this.iconWidth;
            baseX += this.iconWidth;
            y += this.iconOffset;
         } else if (this.alignment == Graphics.RIGHT) {
            // The icon is anchored by its right edge at the far end of the content.
            g.drawImage(this.icon, x + this.contentWidth, y, Graphics.TOP | Graphics.RIGHT);
            maxX -= this.iconWidth;
            y += this.iconOffset;
         } else {
            int centerX;
            if (this.alignment == Graphics.TOP) {
               centerX = baseX + (maxX - baseX) / 2;
               g.drawImage(this.icon, centerX, y, Graphics.TOP | Graphics.HCENTER);
               // iconHeight includes spacingY, so the text starts below the icon and the gap.
               y += this.iconHeight;
            } else if (this.alignment == Graphics.BOTTOM) {
               centerX = baseX + (maxX - baseX) / 2;
               int bottomY = y + this.contentHeight;
               g.drawImage(this.icon, centerX, bottomY, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
               // Any other alignment centres the icon in the box and draws the text over it at the
               // unshifted position.
               centerX = baseX + (maxX - baseX) / 2;
               int centerY = y + this.contentHeight / 2;
               g.drawImage(this.icon, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
         }
      }

      super.paintContent(x, y, baseX, maxX, g);
   }

   public void applyStyle(StyleSpec style) {
      super.applyStyle(style);
   }

   public void setImage(Image icon) {
      // The next measure must redo the layout using the new image's size.
      this.layoutValid = false;
      this.icon = icon;
   }
}
