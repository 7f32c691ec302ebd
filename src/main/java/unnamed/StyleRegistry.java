/*
 * Keeps the built-in styles and a shared table that maps selector keys to StyleSpec objects, plus
 * UI state that canvases set. resolveStyle looks up a widget's style by its canvas, parent and own
 * style names, from most to least specific, and falls back to defaultStyle. It stores the result
 * under the exact path key, so later lookups for that path hit directly. The static block
 * registers the list and form styles before any method runs.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

public final class StyleRegistry {
  public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Background defaultBackground = null;
  public static final Painter defaultForeground = null;
  /**
   * Arguments follow StyleSpec's constructor: four margins, four paddings, two spacings, flags,
   * color, font, background, foreground, name, attribute keys and values.
   */
  public static final StyleSpec defaultStyle = new StyleSpec(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, defaultBackground, defaultForeground, "default", (short[]) null, (Object[]) null);
  public static final StyleSpec menuItemStyle = new StyleSpec(0,0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), null, null, "menuitem", null, null);
  public static final StyleSpec menuStyle = new StyleSpec(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0x00ffffff, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), new ColorBackground(13684944), new LinePainter(0, 1), "menu", new short[]{0x10}, new Object[]{new Integer(9805)});
  public static final StyleSpec focusedStyle = new StyleSpec(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, Item.LAYOUT_EXPAND, 0x00ffffff, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), new ColorBackground(3966673), null, "focused", null, null);
  public static final StyleSpec listStyle = new StyleSpec(0, 0, 0, 0, 2, 2, 4, 4, 1, 1, 0, 0, defaultFont, new ImageCell(), new ProgressSpinner(), "list", new short[]{36}, new Object[]{new Integer(4619239)});
  public static final StyleSpec formStyle = new StyleSpec(0, 0, 0, 0, 2, 2, 4, 4, 1, 1, 0, 0, defaultFont, new ImageCell(), null, "form", new short[]{36}, new Object[]{new Integer(4619239)});
  public static final StyleSpec fallbackStyle = defaultStyle;
  /**
   * Holds registered styles and cached results alike, so a style registered after a path was first
   * resolved is not seen for that path.
   */
  public static final Hashtable styles = new Hashtable(6);
  /**
   * Set by UiCanvas.showNotify and cleared by hideNotify.
   */
  public static UiCanvas currentCanvas;
  public static Display display;
  /**
   * Created and started by UiCanvas.initLayout and shared by every canvas.
   */
  public static PollingThread ticker;
  public static final Command okCommand;
  public static final Command cancelCommand;

  public StyleRegistry() {
  }

  public static StyleSpec resolveStyle(Widget w) {
    String name = w.styleName;
    String containerName = w.container.styleName;
    StringBuffer path = new StringBuffer();
    path.append(containerName);
    StyleSpec style = null;
    String key;
    // A top-level widget is keyed as container>name, for example form>item; container name is
    // tried next.
    if (w.parent == null) {
      path.append('>').append(name);
      key = path.toString();
      StyleSpec exact = (StyleSpec) styles.get(key);
      if (exact != null) {
        return exact;
      }

      style = (StyleSpec) styles.get(containerName + " " + name);
    } else if (w.parent.parent == null) {
      Widget parent = w.parent;
      String parentName = parent.styleName;
      // A parent without a style name is keyed by its type name.
      if (parentName == null) {
        parentName = parent.getTypeName();
      }

      path.append('>').append(parentName).append('>').append(name);
      key = path.toString();
      StyleSpec exact = (StyleSpec) styles.get(key);
      if (exact != null) {
        return exact;
      }

      style = (StyleSpec) styles.get(containerName + " " + name);
      if (style == null) {
        style = (StyleSpec) styles.get(containerName + "*" + name);
        if (style == null) {
          style = (StyleSpec) styles.get(parentName + ">" + name);
          if (style == null) {
            style = (StyleSpec) styles.get(parentName + " " + name);
          }
        }
      }
    } else {
      // Deeper widgets are matched by their own name alone.
      key = null;
    }

    // Example: widget item in canvas form with no matching entries ends with defaultStyle, cached
    // under form>item.
    if (style == null) {
      style = (StyleSpec) styles.get(name);
      if (style == null) {
        style = defaultStyle;
      }
    }

    // deeper nesting has no cache key
    if (key != null) {
      styles.put(key, style);
    }
    return style;
  }

  /**
   * Looks up by the canvas's styleName alone, with defaultStyle when absent.
   */
  public static StyleSpec getStyleFor(UiCanvas c) {
    StyleSpec style = (StyleSpec) styles.get(c.styleName);
    return style == null ? defaultStyle : style;
  }

  static {
    styles.put("list", listStyle);
    styles.put("form", formStyle);
    okCommand = new Command("OK", Command.OK, 2);
    cancelCommand = new Command("Cancel", Command.CANCEL, 3);
  }
}
