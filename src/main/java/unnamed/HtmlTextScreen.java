/*
 * Builds a form page from parser callbacks. Text inside p and h1 to h3 is collected into one
 * buffer, while a parallel buffer records for each character which heading level governs it. Start
 * and end tags adjust the nesting counters and add line breaks, and a body tag hands its
 * attributes to PageUtils for the form background. When parsing ends, onFinish cuts the text into
 * runs of equal mark and adds one TextItem per run with the matching font. It must be the last
 * callback, because both buffers are dropped afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

public class HtmlTextScreen extends MenuScreen {
  private FormScreen form;
  public ImageLoader imageLoader;
  private int paragraphDepth;
  private int heading1Depth;
  private int heading2Depth;
  private int heading3Depth;
  private StringBuffer text;
  /**
   * Holds one mark per character of text: '1', '2' or '3' for h1, h2 or h3 text and a space
   * otherwise. Every append keeps both buffers the same length.
   */
  private StringBuffer fontMarks;

  public HtmlTextScreen(BrowserTab tab, HttpResponse response) {
    super(tab, response);
    form = new FormScreen(tab.getUrl());
    imageLoader = tab.getBrowser().getApp().getImageLoader();
    addMenuCommands();
    form.setCommandListener(this);
    paragraphDepth = 0;
    heading1Depth = 0;
    heading2Depth = 0;
    heading3Depth = 0;
    text = new StringBuffer();
    fontMarks = new StringBuffer();
  }

  public Displayable getDisplayable() {
    return form;
  }

  public boolean allowsSpacer() {
    return true;
  }

  public void onFinish() {
    super.onFinish();
    // The trailing newline guarantees at least one run even when nothing was collected.
    text.append("\n");
    fontMarks.append(" ");
    Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    String content = text.toString();

    int end;
    for (int start = 0; start < text.length(); start = end) {
      char mark = fontMarks.charAt(start);

      // extend the run while the font mark stays the same
      for (end = start + 1; end < content.length() && fontMarks.charAt(end) == mark; ++end) {
      }

      // Example: text "Hi\n" with marks "11 " gives the run "Hi" in the large font and the run
      // "\n" with no font set.
      String chunk = content.substring(start, end);
      TextItem item = new TextItem((String) null, chunk);
      item.setLayoutFlags(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
      switch (mark) {
        case '1':
          item.setFont(largeFont);
          break;
        case '2':
          item.setFont(boldFont);
          break;
        case '3':
          item.setFont(smallBoldFont);
      }

      form.add(item);
    }

    // Dropped once the items are built; any later tag or text callback would fail on them.
    text = null;
    fontMarks = null;
  }

  public void onStartTag(String tag, AttributeReader attributes) {
    super.onStartTag(tag, attributes);
    // Tags and text are ignored while isInMenu() reports true.
    if (!isInMenu()) {
      if (tag.compareTo("p") == 0) {
        ++paragraphDepth;
      } else if (tag.compareTo("br") == 0) {
        text.append("\n");
        fontMarks.append(" ");
      } else if (tag.compareTo("h1") == 0) {
        ++heading1Depth;
      } else if (tag.compareTo("h2") == 0) {
        ++heading2Depth;
      } else if (tag.compareTo("h3") == 0) {
        ++heading3Depth;
      } else if (tag.compareTo("body") == 0) {
        PageUtils.loadBackground(attributes, imageLoader, response.getUrl(), form);
      }

    }
  }

  /**
   * Undoes the depth that onStartTag counted for the same tag, never going below zero. p, h1 and
   * h2 end with a blank line, h3 with a single newline.
   */
  public void onEndTag(String tag) {
    super.onEndTag(tag);
    if (!isInMenu()) {
      if (tag.compareTo("p") == 0) {
        if (paragraphDepth > 0) {
          --paragraphDepth;
        }

        text.append("\n\n");
        fontMarks.append("  ");
      } else if (tag.compareTo("h1") == 0) {
        if (heading1Depth > 0) {
          --heading1Depth;
        }

        text.append("\n\n");
        fontMarks.append("  ");
      } else if (tag.compareTo("h2") == 0) {
        if (heading2Depth > 0) {
          --heading2Depth;
        }

        text.append("\n\n");
        fontMarks.append("  ");
      } else if (tag.compareTo("h3") == 0) {
        if (heading3Depth > 0) {
          --heading3Depth;
        }

        text.append("\n");
        fontMarks.append(" ");
      }

    }
  }

  public void onText(String content) {
    super.onText(content);
    if (!isInMenu()) {
      // Text outside every p and heading is discarded.
      if (paragraphDepth > 0 || heading1Depth > 0 || heading2Depth > 0 || heading3Depth > 0) {
        int lengthBefore = text.length();
        TextUtils.appendCollapsed(text, content, 8192);
        int lengthAfter = text.length();
        String mark = " ";
        // When levels nest, h1 wins over h2 and h2 over h3.
        if (heading1Depth > 0) {
          mark = "1";
        } else if (heading2Depth > 0) {
          mark = "2";
        } else if (heading3Depth > 0) {
          mark = "3";
        }

        // Counts what appendCollapsed really added, which can differ from content's length, so the
        // marks stay aligned with text.
        for (int i = 0; i < lengthAfter - lengthBefore; ++i) {
          fontMarks.append(mark);
        }

      }
    }
  }
}
