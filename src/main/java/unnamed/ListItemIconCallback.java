/*
 * Callback that puts a loaded icon on one list row, keeping that row's title and position.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ListItemIconCallback
{
    private final ListView owner;
    private final int index;
    private final String text;

    public ListItemIconCallback(ListView l, int i, String s)
    {
        owner = l;
        index = i;
        text = s;
    }

    public final void onImageLoaded(Image i)
    {
        // Replaces the row at the stored index, set when the item was appended.
        ListView.getList(owner).set(index, text, i);
    }
}
