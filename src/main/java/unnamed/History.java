/*
 * Stack of PageState entries: push puts the newest state on top, peek reads it, and pop removes
 * it. invalidateByKey invalidates the response of every entry for a given URL.
 */
package unnamed;

import java.util.Vector;

public final class History {
    private Vector entries;

    public History() {
        entries = new Vector(20);
    }

    /**
     * Only references are copied, so both histories share the same PageState objects.
     */
    public History(History source) {
        entries = new Vector(20);
        for (int i = 0; i < source.entries.size(); ++i) {
            entries.addElement(source.entries.elementAt(i));
        }
    }

    public final void clear() {
        entries.removeAllElements();
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    public final int size() {
        return entries.size();
    }

    public final PageState peek() {
        // On an empty history, lastElement throws NoSuchElementException, so check isEmpty first.
        return (PageState)entries.lastElement();
    }

    public final void push(PageState state) {
        entries.addElement(state);
    }

    public final void pop() {
        // When empty, the index is -1 and removeElementAt throws.
        entries.removeElementAt(entries.size() - 1);
    }

    /**
     * Invalidates all entries in the history for a given URL.
     * @param key the URL to invalidate
     */
    public final void invalidateByKey(String key) {
        for (int i = 0; i < entries.size(); ++i) {
            PageState s = (PageState)entries.elementAt(i);
            // The URL match uses equals, so it is exact and case-sensitive.
            if (s.url.url.equals(key)) {
                s.response.invalidate();
            }
        }
    }
}
