package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A progress bar under its label, filled in proportion to value / maxValue. Only the
 * non-interactive kind exists: interactive is accepted as MIDP's Gauge takes it.
 */
public class GaugeItem extends Widget {
  private final int maxValue;
  private int value;

  public GaugeItem(String label, boolean interactive, int maxValue, int initialValue) {
    super(label, 0, 0, null);
    this.maxValue = maxValue;
    this.value = initialValue;
  }

  public void setValue(int value) {
    this.value = value;
    requestRepaint();
  }

  public void layoutContent(int maxWidth, int maxHeight) {
    // The bar takes the whole width, so the label goes above it.
    contentWidth = maxWidth;
    contentHeight = StyleRegistry.defaultFont.getHeight();
  }

  public void paintContent(int x, int y, int left, int right, Graphics g) {
    int width = right - x;
    g.setColor(style.color);
    g.drawRect(x, y, width - 1, contentHeight - 1);
    if (maxValue > 0) {
      g.fillRect(x + 2, y + 2, (width - 4) * value / maxValue, contentHeight - 4);
    }
  }

  public String getTypeName() {
    return "gauge";
  }
}
