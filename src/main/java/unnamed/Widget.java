/*
 * Base for a styled UI element with an optional label, which it measures and paints. measure
 * applies the style, or resolves one through initialize, then sizes the label. It asks the
 * subclass's layoutContent for the content size and wraps that in margin, border and padding.
 * paint measures when needed, places the label inline or above, aligns the box, then draws the
 * background, paintContent and the border in that order. Setters clear layoutValid and measure
 * sets it, so cached sizes last until something changes; replaceStyle and setStyle switch the
 * focused look.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public abstract class Widget {
    public int layoutFlags;
    public ItemCommandListener actionListener;
    public Command command;
    public int minimumWidth;
    public int minimumHeight;
    /**
     * Cleared when style, text or commands change; measure sets it, and the size getters then
     * reuse the cached values.
     */
    public boolean layoutValid;
    public Background contentPainter;
    public Painter borderPainter;
    public StyleSpec style;
    public int preferredWidth;
    public int preferredHeight;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int spacingY;
    public int spacingX;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    /**
     * Content size the subclass writes in layoutContent, before margin, border and padding.
     */
    public int contentWidth;
    public int contentHeight;
    public int borderWidth;

    /**
     * Size of the box inside the margins, less any label, used when painting the background and
     * border.
     */
    public int paintWidth;
    public int paintHeight;
    public int state;
    public UiCanvas container;
    public String styleName;
    public boolean styleApplied;
    public Widget parent;
    public CommandSet commands;
    /**
     * Set for LAYOUT_CENTER; paint then centres the box in any spare width.
     */
    public boolean fillWidth;
    /**
     * Set for LAYOUT_EXPAND; measure then takes the full width limit.
     */
    public boolean fixedSize;
    public boolean alignRight;
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    /**
     * Top-left corner of the content area from the last paint.
     */
    public int contentX;
    public int contentY;
    public int noValue;
    public int scrollX;
    public int scrollY;
    public int scrollHeight;
    public boolean focused;
    public StyleSpec defaultStyle;
    /**
     * Label item, drawn left of the content when fitsInline is set and above it otherwise.
     */
    public TextItem innerItem;
    /**
     * Decided in measure and read in paint.
     */
    private boolean fitsInline;

    public Widget() {
        this((String) null, 0, 0, null);
    }

    public Widget(String label, int flags, int state, StyleSpec newStyle) {
        this.noValue = -9999;
        this.defaultStyle = StyleRegistry.fallbackStyle;
        this.style = newStyle;
        this.layoutFlags = flags;
        this.state = state;
        if (label != null && label.length() != 0) {
            this.setText(label);
        }

        // A given style is only recorded here and is applied at the first measure; without one,
        // measure resolves a style through initialize.
        if (newStyle == null) {
            this.layoutFlags = flags;
        } else {
            this.style = newStyle;
            this.styleApplied = false;
        }

    }

    public void setText(String text) {
        // The label item is created once, parented to this widget, and reused for later text.
        if (this.innerItem == null) {
            this.innerItem = new TextItem((String) null, text, this.defaultStyle);
            this.innerItem.parent = this;
        }

        this.innerItem.setText2(text);
        // A repaint is requested only if the widget was laid out before; either way, the next
        // paint measures again.
        if (this.layoutValid) {
            this.requestRepaint();
        }

        this.layoutValid = false;
    }

    public void setLayoutFlags(int flags) {
        this.layoutFlags = flags;
    }

    public void applyStyle(StyleSpec newStyle) {
        this.layoutValid = false;
        this.styleApplied = true;
        this.style = newStyle;
        // The registry's default style keeps the widget's own layout flags.
        if (newStyle != StyleRegistry.defaultStyle) {
            this.layoutFlags = newStyle.flags;
        }

        // LAYOUT_CENTER is LAYOUT_LEFT combined with LAYOUT_RIGHT, so it is tested first;
        // otherwise a centred item would pass the right-alignment test.
        if ((this.layoutFlags & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER) {
            this.fillWidth = true;
            this.alignRight = false;
        } else {
            this.fillWidth = false;
            if ((this.layoutFlags & Item.LAYOUT_RIGHT) == Item.LAYOUT_RIGHT) {
                this.alignRight = true;
            } else {
                this.alignRight = false;
            }
        }

        if ((this.layoutFlags & Item.LAYOUT_EXPAND) == Item.LAYOUT_EXPAND) {
            this.fixedSize = true;
        } else {
            this.fixedSize = false;
        }

        this.contentPainter = newStyle.background;
        this.borderPainter = newStyle.foreground;
        // The foreground painter sets the border width, else the background, else 0.
        if (this.borderPainter != null) {
            this.borderWidth = this.borderPainter.borderWidth;
        } else if (this.contentPainter != null) {
            this.borderWidth = this.contentPainter.borderWidth;
        } else {
            this.borderWidth = 0;
        }

        this.paddingLeft = newStyle.paddingLeft;
        this.paddingRight = newStyle.paddingRight;
        this.paddingTop = newStyle.paddingTop;
        this.paddingBottom = newStyle.paddingBottom;
        this.spacingY = newStyle.spacingY;
        this.spacingX = newStyle.spacingX;
        this.marginLeft = newStyle.marginLeft;
        this.marginRight = newStyle.marginRight;
        this.marginTop = newStyle.marginTop;
        this.marginBottom = newStyle.marginBottom;
        // The label is always styled with the fallback style, not the widget's own.
        this.defaultStyle = StyleRegistry.fallbackStyle;
        if (this.innerItem != null) {
            this.innerItem.applyStyle(this.defaultStyle);
        }

    }

    public int getPreferredWidth(int maxWidth, int maxHeight) {
        // The bounds matter only when measuring; a valid layout returns the cached size whatever
        // is passed.
        if (!this.layoutValid) {
            this.measure(maxWidth, maxHeight);
        }

        return this.preferredWidth;
    }

    public int getPreferredHeight(int maxWidth, int maxHeight) {
        if (!this.layoutValid) {
            this.measure(maxWidth, maxHeight);
        }

        return this.preferredHeight;
    }

    public void addCommand(Command command) {
        if (this.commands == null) {
            this.commands = new CommandSet();
        }

        // A command already present is ignored.
        if (!this.commands.contains(command)) {
            this.commands.add(command);
            if (this.state == 0) {
                this.state = 1;
            }

            if (this.layoutValid) {
                this.requestRepaint();
            }

        }
    }

    public void requestRepaint() {
        // A ChoiceBase parent is marked for re-measure too.
        if (this.parent instanceof ChoiceBase) {
            ((ChoiceBase) this.parent).layoutValid = false;
        }

        UiCanvas uicanvas = this.getContainer();
        // Only the canvas currently in use is repainted.
        if (uicanvas != null && uicanvas == StyleRegistry.currentCanvas) {
            uicanvas.repaint();
        }

    }

    public void invalidateLayout() {
        // Every ancestor is marked for re-measure, even when this widget was already invalid.
        for (Widget widget = this.parent; widget != null; widget = widget.parent) {
            widget.layoutValid = false;
        }

        if (this.layoutValid) {
            this.layoutValid = false;
            this.requestRepaint();
        }

    }

    public UiCanvas getContainer() {
        if (this.container != null) {
            return this.container;
        } else if (this.parent != null) {
            Widget item;
            // Only the root ancestor's container counts; containers on intermediate parents are
            // skipped.
            for (item = this.parent; item.parent != null; item = item.parent) {
            }

            return item.container;
        } else {
            return null;
        }
    }

    public void removeSelf() {
        UiCanvas screen = this.getContainer();
        // A widget whose container is missing or is not a FormScreen throws IllegalStateException.
        if (screen instanceof FormScreen && screen != null) {
            ((FormScreen) screen).removeItem(this);
        } else {
            throw new IllegalStateException();
        }
    }

    public void paint(int x, int y, int left, int right, Graphics g) {
        int boundsWidth = right - left;
        if (!this.layoutValid) {
            // measure's second argument is the width limit, so the span right - left is
            // passed there.
            this.measure(right - x, boundsWidth);
        }

        // Recorded before the label shifts x or y, so the bounds cover both the label and the
        // content.
        this.boundsLeft = left;
        this.boundsTop = y;
        this.boundsRight = right;
        // boundsBottom records top plus height; replaceStyle compares it with boundsTop.
        this.boundsBottom = y + this.preferredHeight;
        if (this.innerItem != null) {
            // Inline, the label is painted with the content's width taken off its right edge, and
            // the content moves right by the label width; otherwise the content moves below the
            // label.
            if (this.fitsInline) {
                this.innerItem.paint(x, y, left, right - this.preferredWidth, g);
                x += this.innerItem.preferredWidth;
                left += this.innerItem.preferredWidth;
            } else {
                this.innerItem.paint(x, y, left, right, g);
                y += this.innerItem.preferredHeight;
            }
        }

        // Inner edges for the content, taken after any inline label shift.
        int contentLeft = left + (this.marginLeft + this.borderWidth + this.paddingLeft);
        int contentRight = right - (this.marginRight + this.borderWidth + this.paddingRight);
        // Alignment uses the full span measured before the label shift. Example: a span of 100 and
        // a preferred width of 60 move the box 20 when centred or 40 when right-aligned.
        if (this.fillWidth && boundsWidth > this.preferredWidth) {
            x += (boundsWidth - this.preferredWidth) / 2;
        } else if (this.alignRight && boundsWidth > this.preferredWidth) {
            x += boundsWidth - this.preferredWidth;
        }

        int boxX = x + this.marginLeft;
        int boxY = y + this.marginTop;
        // Background first, then content, then border, so the border is drawn over both.
        if (this.contentPainter != null) {
            this.contentPainter.paintRegion(boxX, boxY, this.paintWidth, this.paintHeight, g);
        }

        x = boxX + this.borderWidth + this.paddingLeft;
        y = boxY + this.borderWidth + this.paddingTop;
        this.contentX = x;
        this.contentY = y;
        this.paintContent(x, y, contentLeft, contentRight, g);
        if (this.borderPainter != null) {
            this.borderPainter.paint(boxX, boxY, this.paintWidth, this.paintHeight, g);
        }

    }

    public final void measure(int boundsWidth, int boundsHeight) {
        if (this.style != null && !this.styleApplied) {
            this.applyStyle(this.style);
        } else if (this.style == null) {
            this.initialize();
        }

        int labelWidth = 0;
        int labelHeight = 0;
        // The label is measured first because its size decides the inline choice below.
        if (this.innerItem != null) {
            if (!this.innerItem.layoutValid) {
                this.innerItem.measure(boundsWidth, boundsHeight);
            }

            labelWidth = this.innerItem.preferredWidth;
            labelHeight = this.innerItem.preferredHeight;
        }

        // Left and right margin, border and padding; this is taken off the limits passed to
        // layoutContent and added back onto the content width.
        int horizontalOverhead = this.marginLeft + this.borderWidth + this.paddingLeft + this.paddingRight + this.borderWidth + this.marginRight;
        this.layoutContent(boundsWidth - horizontalOverhead, boundsHeight - horizontalOverhead);
        this.preferredWidth = horizontalOverhead + this.contentWidth;
        int baseHeight = this.contentHeight;
        int verticalOverhead = this.marginTop + this.borderWidth + this.paddingTop + this.paddingBottom + this.borderWidth + this.marginBottom;
        // Example: a limit of 100, overhead 10, content width 40 and label width 30 give 80, which
        // fits, so the label sits inline and the width becomes 80.
        if (this.preferredWidth + labelWidth <= boundsHeight) {
            this.preferredWidth += labelWidth;
            this.fitsInline = true;
            // A label that asks for a line break after itself goes above the content even when it
            // would fit.
            if (this.innerItem != null && (this.innerItem.layoutFlags & Item.LAYOUT_NEWLINE_AFTER) != 0) {
                this.fitsInline = false;
                baseHeight += labelHeight;
            }

            // Inline, the box is at least as tall as the label: a label height of 16 with overhead
            // 10 raises a content height of 4 to 6.
            if (baseHeight + verticalOverhead < labelHeight) {
                baseHeight = labelHeight - verticalOverhead;
            }
        } else {
            // Too wide for one row, so the label stacks above the content and adds its height.
            this.fitsInline = false;
            baseHeight += labelHeight;
        }

        // Expanded widgets take the whole limit; others are clamped to it.
        if (this.fixedSize) {
            this.preferredWidth = boundsHeight;
        } else if (this.preferredWidth > boundsHeight) {
            this.preferredWidth = boundsHeight;
        }

        this.preferredHeight = baseHeight + verticalOverhead;

        // The paint size is the box inside the margins, with the label's width (inline) or height
        // (stacked) removed.
        if (this.fitsInline) {
            this.paintWidth = this.preferredWidth - this.marginLeft - this.marginRight - labelWidth;
            this.paintHeight = baseHeight + verticalOverhead - this.marginTop - this.marginBottom;
        } else {
            this.paintWidth = this.preferredWidth - this.marginLeft - this.marginRight;
            this.paintHeight = baseHeight + verticalOverhead - this.marginTop - this.marginBottom - labelHeight;
        }

        this.layoutValid = true;
    }

    public void initialize() {
        // A widget without its own container takes the root ancestor's, or the current canvas when
        // it has no parent.
        if (this.container == null) {
            if (this.parent != null) {
                this.container = this.getContainer();
            } else {
                this.container = StyleRegistry.currentCanvas;
            }
        }

        // With no style yet, one is resolved from the registry by type name and applied.
        if (this.style == null) {
            this.styleName = this.getTypeName();
            this.applyStyle(StyleRegistry.resolveStyle(this));
        } else {
            this.styleName = this.style.name;
        }

        this.styleApplied = true;
    }

    public abstract void layoutContent(int maxWidth, int maxHeight);

    public abstract void paintContent(int x, int y, int left, int right, Graphics g);

    public abstract String getTypeName();

    public boolean handleKey(int keyCode, int gameAction) {
        // The fire key fires the command only when both a command and a listener are set.
        if (gameAction == Canvas.FIRE && this.command != null && this.actionListener != null) {
            this.actionListener.onCommand(this.command, this);
            return true;
        } else {
            return false;
        }
    }

    public boolean isFocusable() {
        return false;
    }

    public StyleSpec replaceStyle(StyleSpec newStyle) {
        // The previous style is returned so the caller can restore it later with setStyle.
        StyleSpec oldStyle = this.style;
        this.applyStyle(newStyle);
        // Focusing also opens the container's menu when the widget has commands.
        this.focused = true;
        if (this.commands != null) {
            UiCanvas canvas = this.getContainer();
            if (canvas != null) {
                canvas.showMenu(this);
            }
        }

        // A widget already painted with some height grows by 5; the two bounds are equal only
        // before painting or at zero height.
        if (this.boundsTop != this.boundsBottom) {
            this.boundsBottom += 5;
            this.preferredHeight += 5;
        }

        return oldStyle;
    }

    public void setStyle(StyleSpec newStyle) {
        if (newStyle != null) {
            this.applyStyle(newStyle);
        } else {
            // A null style clears both painters and the style, so nothing is drawn behind or
            // around the content.
            this.contentPainter = null;
            this.borderPainter = null;
            this.style = null;
        }

        // Unfocuses the widget and hides the menu again for a widget with commands.
        this.focused = false;
        if (this.commands != null) {
            UiCanvas canvas = this.getContainer();
            if (canvas != null) {
                canvas.hideMenu(this);
            }
        }

    }

    /**
     * Hooks for subclasses; empty here.
     */
    public void onShow() {
    }

    public void onHide() {
    }
}
