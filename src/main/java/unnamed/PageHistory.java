/*
 * Keeps visited Urls as a stack on a Vector whose last element is the top; peek and pop need a
 * non-empty history.
 */
package unnamed;

import java.util.Vector;

public class PageHistory {
	private Vector items = new Vector(20);
	
	public void clear() {
		items.removeAllElements();
	}
	
	public int size() {
		return items.size();
	}
	
	public Url peek() {
		return (Url)items.lastElement();
	}
	
	public void push(Url url) {
		items.addElement(url);
	}
	
	public void pop() {
		items.removeElementAt(items.size() - 1);
	}	
}
