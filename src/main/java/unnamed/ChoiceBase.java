package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The scrolling column of items of a canvas. Items whose state is not 0 (links and list entries)
 * take the focus: up and down move it, the focused item wears StyleRegistry.focusedStyle, and other
 * keys go to it, so the fire key runs its command. scrollOffset is 0 or negative: the content is
 * drawn that many pixels higher.
 */
public class ChoiceBase extends Widget {
  public UiCanvas owner;
  public int scrollOffset;
  public Widget focusedItem;
  private final Vector items = new Vector();
  private final boolean focusFirst;
  /**
   * The focused item's style from before it was focused, given back when it loses the focus.
   */
  private StyleSpec itemStyle;
  private int areaHeight;
  private boolean scrollToFocus;
  private int focusTop;
  private int focusHeight;

  /**
   * @param focusFirst whether the first focusable item added takes the focus.
   */
  public ChoiceBase(boolean focusFirst) {
    this.focusFirst = focusFirst;
  }

  /**
   * height is the visible height of the canvas's content area.
   */
  public void setArea(int top, int height) {
    // Items find their canvas through the root of their parents, which is this pane.
    container = owner;
    areaHeight = height;
    layoutValid = false;
  }

  /**
   * With ignoreBackground, the pane keeps the style's box but not its painters: the canvas paints
   * its own background and overlay.
   */
  public void applyStyle(StyleSpec s, boolean ignoreBackground) {
    applyStyle(s);
    if (ignoreBackground) {
      contentPainter = null;
      borderPainter = null;
      borderWidth = 0;
    }
  }

  public int size() {
    return items.size();
  }

  public Widget get(int index) {
    return (Widget) items.elementAt(index);
  }

  public void insert(int index, Widget item) {
    item.parent = this;
    items.insertElementAt(item, index);
    if (focusFirst && focusedItem == null && item.state != 0) {
      focus(item);
    }

    layoutValid = false;
    requestRepaint();
  }

  public void remove(Widget item) {
    if (item == focusedItem) {
      focusedItem = null;
    }

    items.removeElement(item);
    layoutValid = false;
    requestRepaint();
  }

  /**
   * -1 when no item has the focus.
   */
  public int getFocusedIndex() {
    return focusedItem == null ? -1 : items.indexOf(focusedItem);
  }

  public void focus(Widget item) {
    if (focusedItem != null) {
      focusedItem.setStyle(itemStyle);
      // setStyle(null) leaves the layout valid; measuring again resolves the item's own style.
      focusedItem.layoutValid = false;
    }

    focusedItem = item;
    itemStyle = item.replaceStyle(StyleRegistry.focusedStyle);
    scrollToFocus = true;
    layoutValid = false;
    requestRepaint();
  }

  public void layoutContent(int maxWidth, int maxHeight) {
    int height = 0;
    int width = 0;

    for (int i = 0; i < items.size(); ++i) {
      Widget item = (Widget) items.elementAt(i);
      int h = item.getPreferredHeight(maxWidth, maxHeight);
      if (item == focusedItem) {
        focusTop = height;
        focusHeight = h;
      }

      // spacingY is the style's vertical spacing, the gap between two items.
      height += h + spacingY;
      if (item.preferredWidth > width) {
        width = item.preferredWidth;
      }
    }

    contentHeight = items.size() == 0 ? 0 : height - spacingY;
    contentWidth = width;
  }

  /**
   * Measures if needed, then scrolls a newly focused item into view and keeps the offset within
   * the content. UiCanvas.paintContent calls this before it places the scroll arrows.
   */
  public int getPreferredHeight(int maxWidth, int maxHeight) {
    super.getPreferredHeight(maxWidth, maxHeight);
    if (scrollToFocus && focusedItem != null) {
      // The item's bottom counts the pane's own margins and padding, so the last item scrolls to
      // the very end. An item taller than the area shows its top.
      int bottom = focusTop + focusHeight + preferredHeight - contentHeight;
      if (bottom + scrollOffset > areaHeight) {
        scrollOffset = areaHeight - bottom;
      }

      if (focusTop + scrollOffset < 0) {
        scrollOffset = -focusTop;
      }
    }

    scrollToFocus = false;
    scrollBy(0);
    return preferredHeight;
  }

  private boolean scrollBy(int dy) {
    int old = scrollOffset;
    scrollOffset = Math.max(Math.min(areaHeight - preferredHeight, 0), Math.min(0, scrollOffset + dy));
    return scrollOffset != old;
  }

  public void paintContent(int x, int y, int left, int right, Graphics g) {
    y += scrollOffset;

    for (int i = 0; i < items.size(); ++i) {
      Widget item = (Widget) items.elementAt(i);
      // Items wholly outside the area are skipped.
      if (y + item.preferredHeight > 0 && y < areaHeight) {
        item.paint(x, y, left, right, g);
      }

      y += item.preferredHeight + spacingY;
    }
  }

  public String getTypeName() {
    return "choice";
  }

  /**
   * Up and down move the focus to the next focusable item, or scroll by a line when there is
   * none in that direction. Other keys go to the focused item.
   */
  public boolean handleKey(int keyCode, int gameAction) {
    if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
      int step = gameAction == Canvas.UP ? -1 : 1;

      for (int i = getFocusedIndex() + step; i >= 0 && i < items.size(); i += step) {
        Widget item = (Widget) items.elementAt(i);
        if (item.state != 0) {
          focus(item);
          return true;
        }
      }

      return scrollBy(-step * StyleRegistry.defaultFont.getHeight());
    }

    return focusedItem != null && focusedItem.handleKey(keyCode, gameAction);
  }

  /**
   * Only the focused item's background can animate; the pane's own belongs to the canvas.
   */
  public boolean tick() {
    return focusedItem != null && focusedItem.contentPainter != null && focusedItem.contentPainter.tick();
  }
}
