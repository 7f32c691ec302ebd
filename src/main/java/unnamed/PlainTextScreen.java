/*
 * Collects only the text inside p elements into one string, with newlines around paragraphs, and
 * sets it as the form's text when parsing ends.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public class PlainTextScreen extends MenuScreen {
  private FormScreen form;
  private int paragraphDepth;
  private StringBuffer text;

  public PlainTextScreen(BrowserTab tab, HttpResponse response) {
    super(tab, response);
    form = new FormScreen(tab.getUrl());
    PageUtils.applyDefaultBackground(form);
    addMenuCommands();
    form.setCommandListener(this);
    paragraphDepth = 0;
    text = new StringBuffer();
  }

  public Displayable getDisplayable() {
    return form;
  }

  public boolean allowsSpacer() {
    return true;
  }

  public void onFinish() {
    super.onFinish();
    form.setText(text.toString());
    // Dropped after use, so onFinish must be the last callback.
    text = null;
  }

  public void onStartTag(String tag, AttributeReader attributes) {
    super.onStartTag(tag, attributes);
    if (!isInMenu() && tag.compareTo("p") == 0) {
      ++paragraphDepth;
      // Example: <p>a</p><p>b</p> yields "a\n\nb\n", because the first paragraph gets no leading
      // newline.
      if (text.length() > 0) {
        text.append("\n");
      }
    }

  }

  public void onEndTag(String tag) {
    super.onEndTag(tag);
    if (!isInMenu() && tag.compareTo("p") == 0) {
      if (paragraphDepth > 0) {
        --paragraphDepth;
      }

      text.append("\n");
    }

  }

  public void onText(String content) {
    super.onText(content);
    // Text outside any p is dropped.
    if (!isInMenu() && paragraphDepth > 0) {
      TextUtils.appendCollapsed(text, content, 100);
    }

  }
}
