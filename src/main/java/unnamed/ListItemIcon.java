/*
 * Holds a list page, an entry index and its label, so an icon that arrives later can be set on
 * that entry with the same text.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Puts a loaded icon on one entry of a ListPage.
 */
public final class ListItemIcon
{
	private final int index;
	private final String text;
	private final ListPage owner;
	
	public ListItemIcon(ListPage owner, int index, String text)
	{
		this.owner = owner;
		this.index = index;
		this.text = text;
	}
	
	public final void setImage(Image icon)
	{ListPage.getList(this.owner).set(this.index, this.text, icon);}
}
