package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A list canvas. Its entries are CheckItems of the list's type (3 gives plain "listitem"
 * entries); the selected entry is the focused one, and the fire key on it sends selectCommand to
 * the command listener.
 */
public class ChoiceList extends UiCanvas implements ItemCommandListener {
  public static final Command selectCommand = new Command("Select", Command.SCREEN, 0);
  private final int type;
  private int layout;

  public ChoiceList(String title, int type) {
    super(title, null, true);
    this.type = type;
  }

  public String getStyleKey() {
    return "list";
  }

  public int appendItem(String text, Image img) {
    insertItem(size(), text, img);
    return size() - 1;
  }

  public void insertItem(int index, String text, Image img) {
    CheckItem item = new CheckItem(text, img, type, null);
    item.setLayoutFlags(layout);
    item.command = selectCommand;
    item.actionListener = this;
    scrollPane.insert(index, item);
  }

  /**
   * Replaces an entry's text and image. A null text leaves the entry showing the image alone.
   */
  public void set(int index, String text, Image img) {
    CheckItem item = (CheckItem) scrollPane.get(index);
    item.setText2(text);
    item.setImage(img);
    repaint();
  }

  public String getItemText(int index) {
    return ((CheckItem) scrollPane.get(index)).getText();
  }

  public int size() {
    return scrollPane.size();
  }

  /**
   * -1 when the list is empty.
   */
  public int getSelectedIndex() {
    return scrollPane.getFocusedIndex();
  }

  /**
   * Selecting an entry focuses it; deselecting is ignored, as one entry is always selected.
   */
  public void setSelectedIndex(int index, boolean selected) {
    if (selected) {
      scrollPane.focus(scrollPane.get(index));
    }
  }

  /**
   * Item layout bits (1 left, 2 right, 3 centered) for the entries added afterwards.
   */
  public void setLayout(int layout) {
    this.layout = layout;
  }

  public void onCommand(Command command, Widget item) {
    dispatchCommand(command);
  }
}
