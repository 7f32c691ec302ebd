package unnamed;

import java.util.Vector;

/**
 * An ordered list over CLDC's Vector with the calls the toolkit uses: an item's commands and
 * TextUtil's lines.
 */
public class CommandSet {
  private final Vector elements = new Vector();

  public void add(Object element) {
    elements.addElement(element);
  }

  public boolean contains(Object element) {
    return elements.contains(element);
  }

  public int size() {
    return elements.size();
  }

  /**
   * Copies the elements into array, which must be at least size() long, and returns it, so the
   * result can be cast to the array's own type.
   */
  public Object[] toArray(Object[] array) {
    elements.copyInto(array);
    return array;
  }
}
