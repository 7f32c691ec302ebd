/*
 * Base canvas for custom screens. On first show it lays itself out from a StyleSpec. Each paint
 * then draws the background, an optional top bar and header, the content clipped and shifted below
 * them, an overlay and scroll arrows. By default the content is a scroll pane, which also receives
 * key events. Commands pass through a fixed inner listener that gives the active menu first claim
 * before the screen's own listener, and currentCanvas and the ticker are shared with other
 * canvases through StyleRegistry.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class UiCanvas extends Canvas {
  private Widget topBar;
  public int topBarHeight;
  public int bottomBarHeight;
  public Background background;
  public Painter overlay;
  public StyleSpec style;
  public int height;
  private int clipHeight;
  public final int width;
  public String styleName;
  private ForwardingListener commandListener;
  public ChoiceBase scrollPane;
  public boolean centered;
  public boolean initialized;
  public Widget menuBar;
  private Widget activeMenu;
  public boolean arrowsVisible;
  public boolean upArrowVisible;
  public boolean downArrowVisible;
  private int arrowColor;
  private int arrowX;
  private int arrowY;
  private int arrowSize;
  private TextItem headerLabel;
  private boolean hasHeader;
  public int headerHeight;


  public UiCanvas(String name, StyleSpec s, boolean hasScrollPane) {
    // Size is read here and changed afterwards only by sizeChanged.
    height = this.getHeight();
    clipHeight = height;
    width = this.getWidth();
    if (hasScrollPane) {
      scrollPane = new ChoiceBase(true);
      scrollPane.owner = this;
    }

    style = s;
    commandListener = new ForwardingListener();
    // Installed once on the platform canvas; the overridden setCommandListener only swaps the
    // delegate, so menu routing stays in front.
    super.setCommandListener(commandListener);
    setTitle(name);
  }

  /**
   * Sends commands to the active menu's action listener first, otherwise to the delegate.
   */
  private class ForwardingListener implements CommandListener {
    public CommandListener delegate;

    public void commandAction(Command command, Displayable displayable) {
      Widget menu;
      if (UiCanvas.getActiveMenu(UiCanvas.this) != null && UiCanvas.getActiveMenu(UiCanvas.this).actionListener != null) {
        menu = UiCanvas.getActiveMenu(UiCanvas.this);
        // Only commands the menu itself holds go to it; any other command falls through to the
        // delegate.
        if (menu.commands.contains(command)) {
          menu.actionListener.onCommand(command, menu);
          return;
        }
      }

      if (delegate != null) {
        delegate.commandAction(command, displayable);
      }

    }
  }

  private void initLayout() {
    boolean startTicker = false;
    // The ticker is shared by all canvases. It is started by the call that created it, after this
    // canvas's style is in place; if that layout failed first, the next layout makes a new one.
    if (StyleRegistry.ticker == null || !StyleRegistry.ticker.isAlive()) {
      StyleRegistry.ticker = new PollingThread();
      startTicker = true;
    }

    // A style given to the constructor wins and supplies styleName; otherwise the subclass's
    // getStyleKey names the style to look up.
    if (style != null) {
      setStyle(style);
    }

    if (style == null) {
      styleName = getStyleKey();
      setStyle(StyleRegistry.getStyleFor(this));
    } else {
      styleName = style.name;
    }

    // Arrows sit in the bottom-right corner: on a 240x320 canvas, arrowX is 228 and arrowY 307.
    arrowSize = 12;
    arrowX = width - arrowSize;
    arrowY = height - arrowSize - 1;
    if (scrollPane != null) {
      scrollPane.owner = this;
      scrollPane.setArea(0, height - (bottomBarHeight + topBarHeight + headerHeight));
    }

    if (startTicker) {
      StyleRegistry.ticker.start();
    }

    // Set last, so a layout that throws is retried on the next show.
    initialized = true;
  }

  public void showNotify() {
    try {
      // Layout runs on first show only; exceptions anywhere in this method are caught and ignored.
      if (!initialized) {
        initLayout();
      }

      StyleRegistry.currentCanvas = this;
      Widget[] menus = getMenus();

      for (int i = 0; i < menus.length; ++i) {
        Widget menu = menus[i];
        // Each menu is bound to this canvas before its onShow; StyleRegistry.resolveStyle reads
        // that container's styleName.
        menu.container = this;
        menu.onShow();
      }

      if (scrollPane != null) {
        scrollPane.onShow();
      }
    } catch (Exception e) {
    }

  }

  public void hideNotify() {
    // Cleared only if it still points here, so a canvas already shown in its place keeps the slot.
    if (StyleRegistry.currentCanvas == this) {
      StyleRegistry.currentCanvas = null;
    }

    Widget[] menus = getMenus();

    for (int i = 0; i < menus.length; ++i) {
      menus[i].onHide();
    }

    if (scrollPane != null) {
      scrollPane.onHide();
    }

  }

  public void setStyle(StyleSpec s) {
    style = s;
    background = s.background;
    overlay = s.foreground;
    if (scrollPane != null) {
      scrollPane.applyStyle(s, true);
    }

    // centered needs every LAYOUT_VCENTER bit set in the flags.
    centered = (s.flags & Item.LAYOUT_VCENTER) == Item.LAYOUT_VCENTER;
    // Attribute 36 holds the arrow color; without it, the previous color stays.
    Integer color = s.getAttribute(36);
    if (color != null) {
      arrowColor = color.intValue();
    }

  }

  public boolean tick() {
    // Nothing ticks before layout. Otherwise the result says whether a repaint was requested, with
    // each part's change flag ORed in, and an exception counts as no change.
    if (!initialized) {
      return false;
    } else {
      try {
        boolean changed = false;
        if (background != null) {
          changed = background.tick();
        }

        if (scrollPane != null) {
          changed |= scrollPane.tick();
        }

        if (menuBar != null) {
          changed |= menuBar.isFocusable();
        }

        if (!changed) {
          return false;
        } else {
          repaint();
          return true;
        }
      } catch (Exception e) {
        return false;
      }
    }
  }

  public final void paint(Graphics g) {
    if (background != null) {
      background.paintRegion(0, 0, width, height, g);
    } else {
      g.setColor(16777215);
      g.fillRect(0, 0, width, height);
    }

    int headerY = 0;

    // The top bar and header stack from the top; for example, a 20-pixel top bar and a 16-pixel
    // header start the content at y 36.
    if (topBar != null) {
      topBar.paint(0, headerY, 0, width, g);
      headerY += topBarHeight;
    }

    if (hasHeader) {
      headerLabel.paint(0, headerY, 0, width, g);
      headerY += headerHeight;
    }

    // Content is clipped to the area below the header and drawn with 0 at its top. The translation
    // is then undone and the full clip restored, so the overlay and arrows can cover the whole
    // canvas.
    g.setClip(0, headerY, width, height-headerY);
    g.translate(0, headerY);
    this.paintContent(g);
    g.translate(0, -headerY);
    g.setClip(0, 0, width, clipHeight);
    if (overlay != null) {
      overlay.paint(0, 0, width, height, g);
    }

    if (arrowsVisible) {
      g.setColor(arrowColor);
      int x = arrowX;
      int y = arrowY;
      int size = arrowSize;
      int half = size / 2;
      // Example with size 12: half is 6, so the up triangle spans y to y+5 and the down one y+7 to
      // y+12, leaving a gap between them.
      if (upArrowVisible) {
        g.fillTriangle(x, y+half-1, x+size, y+half-1, x+half, y);
      }

      if (downArrowVisible) {
        g.fillTriangle(x, y+half+1, x+size, y+half+1, x+half, y+size);
      }
    }

  }

  /**
   * Needs a scroll pane; canvases built without one must override this and handleKey. offsetY
   * centers the content vertically: 200 available minus 120 content centers at 40.
   */
  public void paintContent(Graphics g) {
    int offsetY = 0;
    int targetVisHeight = scrollPane.getPreferredHeight(width, width);
    int targetHeight = height - (bottomBarHeight + headerHeight);

    arrowsVisible = false;
    // Arrows show only when the content is taller than the area, and then no centering is applied.
    if (targetVisHeight > targetHeight) {
      arrowsVisible = true;
      upArrowVisible = scrollPane.scrollOffset != 0;
      downArrowVisible = scrollPane.scrollOffset + targetVisHeight > targetHeight;
    } else if (centered) {
      offsetY = (targetHeight - targetVisHeight) / 2;
    }

    scrollPane.paint(0, offsetY, 0, width, g);
  }

  public void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);

    // Repaints only when the handler reports a change; repeated keys act as fresh presses.
    if (handleKey(keyCode, action)) {
      repaint();
    }

  }

  public void keyRepeated(int code) {
    keyPressed(code);
  }

  public abstract String getStyleKey();

  public Widget[] getMenus() {
    return new Widget[0];
  }

  public boolean handleKey(int keyCode, int gameAction) {
    return scrollPane.handleKey(keyCode, gameAction);
  }

  public void setCommandListener(CommandListener cl) {
    commandListener.delegate = cl;
  }

  /**
   * Adds the menu's commands to the canvas and makes the menu the first receiver of commands until
   * hideMenu.
   */
  public void showMenu(Widget m) {
    activeMenu = m;
    if (m.commands != null) {
      Command[] commands = (Command[]) m.commands.toArray(new Command[m.commands.size()]);

      for (int i = 0; i < commands.length; ++i) {
        addCommand(commands[i]);
      }
    }

  }

  public void hideMenu(Widget m) {
    if (m.commands != null) {
      Command[] commands = (Command[]) m.commands.toArray(new Command[m.commands.size()]);

      for (int i = 0; i < commands.length; ++i) {
        removeCommand(commands[i]);
      }
    }

    activeMenu = null;
  }

  public void dispatchCommand(Command cmd) {
    // Goes through the forwarding listener, so the active menu sees the command first.
    if (commandListener != null) {
      try {
        commandListener.commandAction(cmd, this);
      } catch (Exception e) {
      }
    }

  }

  public void setFullScreenMode(boolean fullScreen) {
    super.setFullScreenMode(fullScreen);
    repaint();
  }

  /**
   * Recomputes height, the full-canvas clip, the arrow row and the scroll pane height for the new
   * size.
   */
  public void sizeChanged(int w, int h) {
    height = h;
    clipHeight = h;
    arrowY = height - arrowSize - 1;
    arrowY = h - arrowSize - 1;
    if (scrollPane != null) {
      scrollPane.setArea(0, height - (bottomBarHeight + headerHeight + topBarHeight));
    }
  }

  public static Widget getActiveMenu(UiCanvas canvas) {
    return canvas.activeMenu;
  }
}
