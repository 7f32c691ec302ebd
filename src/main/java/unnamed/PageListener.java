package unnamed;

/**
 * Callbacks for parse events, called in document order and ending with onFinish.
 */
public interface PageListener
{
    void onStart();
    void onFinish();
    void onStartTag(String name, AttributeReader attrs);
    void onEndTag(String name);
    void onText(String text);
}
