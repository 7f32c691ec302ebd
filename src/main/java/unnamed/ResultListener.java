package unnamed;

/**
 * ResultListener receives the result of a selection.
 */
public interface ResultListener
{
    /**
     * Called with the selected widget.
     * @param link the selected widget
     */
    public void onResult(Widget link);
}
