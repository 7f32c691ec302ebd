package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives a command fired on an item: its own command on the fire key, or one of its menu
 * commands while it has the focus.
 */
public interface ItemCommandListener {
  void onCommand(Command command, Widget item);
}
