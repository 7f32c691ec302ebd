/*
 * Bundles box metrics, layout flags, color, font, background and foreground painters, and a small
 * key-to-Integer attribute table, all in final fields. The table is two parallel arrays, stored as
 * passed rather than copied. withBackground derives variants that share those arrays, and
 * getAttribute reads the table.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class StyleSpec {
  public static final Boolean TRUE_VALUE = new Boolean(true);
  public static final Boolean FALSE_VALUE = new Boolean(false);
  public final String name;
  public final Background background;
  public final Painter foreground;
  public final Font font;
  /**
   * Color.
   */
  public final int color;

  public final int marginLeft;
  public final int marginTop;
  public final int marginRight;
  public final int marginBottom;
  public final int paddingLeft;
  public final int paddingTop;
  public final int paddingRight;
  public final int paddingBottom;
  public final int spacingX;
  public final int spacingY;
  public final int flags;
  /**
   * Key i pairs with attributeValues[i]; a null key array means no attributes. The values array
   * must be at least as long and hold Integers.
   */
  private final short[] attributeKeys;
  private final Object[] attributeValues;

  /**
   * Example: listStyle's paddings 2, 2, 4, 4 become left 2, top 2, right 4, bottom 4.
   */
  public StyleSpec(int marginLeft, int marginTop, int marginRight, int marginBottom, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int spacingX, int spacingY, int flags, int color, Font font, Background background, Painter foreground, String name, short[] attrKeys, Object[] attrValues) {
    this.marginLeft = marginLeft;
    this.marginTop = marginTop;
    this.marginRight = marginRight;
    this.marginBottom = marginBottom;
    this.paddingLeft = paddingLeft;
    this.paddingTop = paddingTop;
    this.paddingRight = paddingRight;
    this.paddingBottom = paddingBottom;
    this.spacingX = spacingX;
    this.spacingY = spacingY;
    this.flags = flags;
    this.color = color;
    this.font = font;
    this.background = background;
    this.foreground = foreground;
    this.name = name;
    this.attributeValues = attrValues;
    this.attributeKeys = attrKeys;
  }

  /**
   * A copy of this style with another background, sharing the attribute arrays.
   */
  public StyleSpec withBackground(Background b) {
    return new StyleSpec(marginLeft, marginTop, marginRight, marginBottom, paddingLeft, paddingTop, paddingRight, paddingBottom, spacingX, spacingY, flags, color, font, b, foreground, name, attributeKeys, attributeValues);
  }

  public Integer getAttribute(int k) {
    if (attributeKeys == null) {
      return null;
    } else {
      // Linear scan: the first matching key wins, and an absent key gives null. Example: for
      // menuStyle, key 0x10 gives 9805.
      for (int i = 0; i < this.attributeKeys.length; ++i) {
        if (this.attributeKeys[i] == k) {
          return (Integer) this.attributeValues[i];
        }
      }

      return null;
    }
  }
}
