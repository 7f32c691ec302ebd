package unnamed;

/**
 * A form canvas: its items in a scrolling column, and one message text item, created at the first
 * message and kept at its place.
 */
public class FormScreen extends UiCanvas {
  private TextItem message;

  public FormScreen(String title) {
    super(title, null, true);
  }

  public String getStyleKey() {
    return "form";
  }

  public void add(Widget item) {
    scrollPane.insert(scrollPane.size(), item);
  }

  public void setMessage(String text) {
    if (message == null) {
      message = new TextItem(null, text);
      add(message);
    } else {
      message.setText2(text);
    }
  }

  public void clearMessage() {
    if (message != null) {
      message.setText2(null);
    }
  }

  /**
   * The whole text of the form, shown in the message item.
   */
  public void setText(String text) {
    setMessage(text);
  }

  /**
   * Removes an item (Widget.removeSelf).
   */
  public void removeItem(Widget item) {
    scrollPane.remove(item);
  }
}
