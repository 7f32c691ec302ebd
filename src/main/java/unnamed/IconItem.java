package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text item with an optional icon. alignment uses MIDP Graphics anchor bits: 4 left, 8 right, 16
 * top, 32 bottom, anything else centered.
 */
public class IconItem extends TextItem {
   public Image icon;
   private int alignment = 4;
   private int iconHeight;
   private int iconWidth;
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
         // Side icons reserve their width plus borderLeft, and the text is laid out in what
         // remains.
         if (this.alignment == 4 || this.alignment == 8) {
            this.iconWidth += this.borderLeft;
            maxWidth -= this.iconWidth;
            super.layoutContent(maxWidth, maxHeight);
            if (this.iconHeight > this.contentHeight) {
               // A taller icon centers the text vertically: a 24-pixel icon beside 16-pixel text
               // gives an offset of 4.
               this.iconOffset = (this.iconHeight - this.contentHeight) / 2;
               this.contentHeight = this.iconHeight;
            } else {
               this.iconOffset = 0;
            }

            // A fixed-size item with a right icon takes all remaining width, pushing the icon to
            // the right edge.
            if (this.fixedSize && this.alignment == 8) {
               this.contentExtraWidth = maxWidth;
            }

            this.contentExtraWidth += this.iconWidth;
         } else {
            // Top or bottom icons stack: height grows by the icon plus borderBottom, and width is
            // the wider of icon and text.
            this.iconHeight += this.borderBottom;
            super.layoutContent(maxWidth, maxHeight);
            this.contentHeight += this.iconHeight;
            if (this.iconWidth > this.contentExtraWidth) {
               this.contentExtraWidth = this.iconWidth;
            }
         }
      }

   }

   public void paintContent(int x, int y, int baseX, int maxX, Graphics g) {
      if (this.icon != null) {
         if (this.alignment == 4) {
            // Anchor 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER, 3
            // VCENTER|HCENTER.
            g.drawImage(this.icon, x, y, 20);
            x += this.iconWidth;
            baseX += this.iconWidth;
            y += this.iconOffset;
         } else if (this.alignment == 8) {
            g.drawImage(this.icon, x + this.contentExtraWidth, y, 24);
            maxX -= this.iconWidth;
            y += this.iconOffset;
         } else {
            int centerX;
            if (this.alignment == 16) {
               centerX = baseX + (maxX - baseX) / 2;
               g.drawImage(this.icon, centerX, y, 17);
               y += this.iconHeight;
            } else if (this.alignment == 32) {
               centerX = baseX + (maxX - baseX) / 2;
               int bottomY = y + this.contentHeight;
               g.drawImage(this.icon, centerX, bottomY, 33);
            } else {
               centerX = baseX + (maxX - baseX) / 2;
               int centerY = y + this.contentHeight / 2;
               g.drawImage(this.icon, centerX, centerY, 3);
            }
         }
      }

      super.paintContent(x, y, baseX, maxX, g);
   }

   public void applyStyle(StyleSpec style) {
      super.applyStyle(style);
   }

   public void setImage(Image icon) {
      // Item size depends on the icon, so layout must be recomputed.
      this.layoutValid = false;
      this.icon = icon;
   }
}
