/*
 * A last-in-first-out stack of PageRequest objects on a Vector whose last element is the top; the
 * copy constructor gives an independent stack that shares the same request objects.
 */
package unnamed;

import java.util.Vector;

public final class PageStack {

    // Stack
    private Vector stack;

    // Constructor
    public PageStack() {
        this.stack = new Vector(20);
    }

    // Copy
    public PageStack(PageStack stack) {
        // Constructor
        this();
        for(int i = 0; i < stack.stack.size(); i++) {
            this.stack.addElement(stack.stack.elementAt(i));
        }
    }

    // Clear stack
    public final void clear() {
        this.stack.removeAllElements();
    }

    // Is empty
    public final boolean isEmpty() {
        return this.stack.isEmpty();
    }

    // Size
    public final int size() {
        return this.stack.size();
    }

    // Peek
    public final PageRequest peek() {
        // On an empty stack Vector.lastElement throws NoSuchElementException and pop's
        // removeElementAt(-1) throws ArrayIndexOutOfBoundsException, so check isEmpty before peek
        // or pop.
        return (PageRequest)this.stack.lastElement();
    }

    // Push
    public final void push(PageRequest request) {
        this.stack.addElement(request);
    }

    // Pop
    public final void pop() {
        this.stack.removeElementAt(this.stack.size() - 1);
    }
}
