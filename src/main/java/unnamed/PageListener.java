package unnamed;

/**
 * Callbacks for parse events, called in document order and ending with onFinish.
 */
public interface PageListener
{
    void onStart();
    void onFinish();
    void onResponse(String name, AttributeReader attrs);
    void onError(String name);
    void onRedirect(String text);
}
