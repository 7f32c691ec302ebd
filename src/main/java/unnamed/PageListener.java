package unnamed;

/**
 * Callbacks for parse events, called in document order and ending with onDocumentEnd.
 */
public interface PageListener
{
    void onDocumentEnd();
    void onStartTag(String name, TagAttributes attrs);
    void onEndTag(String name);
    void onText(String text);
}
