/*
 * Turns a parsed page into a List, where each outermost li inside a ul becomes one entry. Its text
 * becomes the label, its top-level link the target, and text in span or div elements with class
 * "detail" its detail string. Per-item link, target, type and detail are kept in parallel vectors,
 * so list index i maps to element i of each. Selecting an entry loads its link, and View detail
 * shows the detail in an alert. Icons are requested from the session's icon cache and applied
 * later through ListItemIcon.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implementation of a page as a J2ME List.  Only top level list items
 * become entries of the list.
 */
public final class ListPage extends PageView
{
	public List list;
	
	private IconCache iconCache;
	
	// State variables
	private boolean showDetails;
	
	/**
	 * Nesting counters for ul, li, a and detail elements. Only an li or a at depth 1 starts
	 * capturing a new item or link.
	 */
	private int ulDepth;
	private int liDepth;
	private int anchorDepth;
	private int detailDepth;
	
	/**
	 * Values for the item being built. Buffers reset when an outermost li opens; href, target and
	 * type are set when its top-level link opens.
	 */
	private String href;
	private StringBuffer itemText;
	private StringBuffer detailText;
	private String itemClass;
	private String target;
	private String linkType;
	
	/**
	 * Parallel to the list entries: detail string, resolved Url or null, target and type.
	 */
	private Vector itemDetails;
	private Vector itemLinks;
	private Vector itemTargets;
	private Vector itemTypes;
	
	/**
	 * Set false when the No-Initial-Icon app property is "yes"; entries then start without the
	 * default icon.
	 */
	private boolean showIcons;
	
	private static final Command selectCommand =
		new Command("Select", Command.SCREEN, 0);
	private static final Command detailCommand =
		new Command("View detail", Command.SCREEN, 0);

	public ListPage(Tab tab, boolean showDetails)
	{
		super(tab);
		
		this.list = new List(tab.title, List.IMPLICIT);
		this.addMenuCommands();
		this.list.setCommandListener(this);
		this.list.setFitPolicy(List.TEXT_WRAP_ON);
		
		// Icons come from the session object reached through the tab manager's application.
		this.iconCache = tab.app.app.session;
		
		this.showDetails = showDetails;
		
		this.ulDepth = 0;
		this.liDepth = 0;
		this.anchorDepth = 0;
		this.detailDepth = 0;
		
		this.href = null;
		this.itemText = new StringBuffer();
		this.detailText = new StringBuffer();
		this.linkType = null;
		
		this.itemDetails = new Vector();
		this.itemLinks = new Vector();
		this.itemTargets = new Vector();
		this.itemTypes = new Vector();
		
		this.showIcons = true;
		{
			String appPref = tab.app.app.getAppProperty("Norvofen-No-Initial-Icon");
			if (appPref != null)
			{
				appPref = appPref.toLowerCase();
				if (appPref.compareTo("yes") == 0)
				{this.showIcons = false;}
			}
		}
}
	
	public final void setTitle(String text)
	{this.list.setTitle(text);}
	
	public final Displayable getDisplayable()
	{return this.list;}
	
	public final boolean isDummyEnabled()
	{
		// Dummy mode stays on only while no item has been committed.
		if (this.itemLinks.size() == 0)
		{return true;}
		else
		{return false;}
	}
	
	public final void commandAction(Command command, Displayable d)
	{
		// PageView handles its own menu commands before the list commands are checked here.
		super.commandAction(command, d);
		
		if (command == List.SELECT_COMMAND || command == selectCommand)
		{
			if (this.list.getSelectedIndex() != -1)
			{
				// Items without an href hold a null link, so selecting them does nothing.
				if (this.itemLinks.elementAt(this.list.getSelectedIndex()) != null)
				{
					String target = (String)this.itemTargets.elementAt(this.list.getSelectedIndex());
					// A non-empty target finds or creates the tab with that title, brings it into
					// the application and loads the link there with the item's type. An empty
					// target loads the link in this tab.
					if (target.length() > 0)
					{
						this.tab.app.findTab(target).addToApp();
						this.tab.app.findTab(target).load(
							(Url)this.itemLinks.elementAt(this.list.getSelectedIndex()),
							(String)this.itemTypes.elementAt(this.list.getSelectedIndex())
						);
					}
					else
					{this.tab.load(
						(Url)this.itemLinks.elementAt(this.list.getSelectedIndex()),
						(String)this.itemTypes.elementAt(this.list.getSelectedIndex())
					);}
				}
			}
		}
		else if (command == detailCommand)
		{
			if (this.list.getSelectedIndex() != -1)
			{
				AlertScreen alert = new AlertScreen(
					0,
					null,
					this.list.getString(this.list.getSelectedIndex()),
					(String)this.itemDetails.elementAt(this.list.getSelectedIndex()),
					null
				);
				alert.show(this.tab.app.app.getDisplay(), this.list);
			}
		}
	}
	
	/**
	 * Copies the selected index from the replaced page when it is also a ListPage, so a reload
	 * keeps the position. Any other page type throws ClassCastException, which is ignored and
	 * leaves the default selection.
	 */
	public final void activate(PageView oldPage)
	// Restore the selection from the page this one replaces
	{
		try
		{
			ListPage op = (ListPage)oldPage;
			this.list.setSelectedIndex(op.list.getSelectedIndex(), true);
		}
		catch (ClassCastException e) {}
	}
	
	public final void endDocument()
	{
		super.endDocument();
		// Select and View detail are added only when at least one item exists. Select needs the
		// Select-Menu-Item app property set to "yes", and View detail needs showDetails.
		if (this.itemLinks.size() > 0)
		{
			String appPref = this.tab.app.app.getAppProperty("Norvofen-Select-Menu-Item");
			if (appPref != null)
			{
				appPref = appPref.toLowerCase();
				if (appPref.compareTo("yes") == 0)
				{this.list.addCommand(selectCommand);}
			}
			if (this.showDetails)
			{this.list.addCommand(detailCommand);}
		}
	}
	
	public final void startElement(String name, TagAttributes attributes)
	{
		super.startElement(name, attributes);
		
		if (!this.isInsideDiv())
		{
			if (name.compareTo("ul") == 0)
			{
				this.ulDepth++;
			}
			
			else if (name.compareTo("li") == 0)
			{
				this.liDepth++;
				// Only the outermost li of a list resets the label and detail buffers and records
				// its class for the icon lookup.
				if (this.liDepth == 1 && this.ulDepth > 0)
				{
					// Don't render nested lists for now because they would cause multiple links in the same item!
					this.itemText.setLength(0);
					this.detailText.setLength(0);
					this.itemClass = attributes.getAttribute("class");
					// An item without a link keeps none from the item before it.
					this.href = null;
				}
			}
			
			else if (name.compareTo("a") == 0)
			{
				this.anchorDepth++;
				// Only an a at anchor depth 1 inside a list item sets href, target and type.
				// Anchors nested in it are ignored.
				if (this.anchorDepth == 1 && this.ulDepth > 0 && this.liDepth > 0)
				// Only one link per item is supported
				{
					this.href = attributes.getAttribute("href");
					this.target = attributes.getAttribute("target");
					this.linkType = attributes.getAttribute("type");
					this.detailDepth = 0; // Cancel out any extra detail tags not properly closed after the first link
				}
			}
			
			else if (this.showDetails && name.compareTo("span") == 0 && attributes.getAttribute("class").compareTo("detail") == 0)
			{this.detailDepth++;}
			
			else if (this.showDetails && name.compareTo("div") == 0 && attributes.getAttribute("class").compareTo("detail") == 0)
			{this.detailDepth++;}
			
			else if (this.showDetails && name.compareTo("br") == 0 && this.ulDepth > 0 && this.liDepth > 0 && this.detailDepth > 0)
			{this.detailText.append("\n");}
		}
	}
	
	public final void endElement(String name)
	{
		super.endElement(name);
		
		if (!this.isInsideDiv())
		{
			if (name.compareTo("ul") == 0)
			{
				this.ulDepth--;
			}
			else if (name.compareTo("a") == 0)
			{
				this.anchorDepth--;
			}
			else if (name.compareTo("li") == 0)
			{
				this.liDepth--;
				// Closing the outermost li within a ul commits the item built since it opened.
				if (this.liDepth == 0 && this.ulDepth > 0)
				{
					try
					{
						// Don't add more than 100 items to a list.
						if (this.list.size() < 100)
						{
							Url url = null;
							// The href is resolved against the page's request URL. A malformed
							// href throws before anything is added, so that item is skipped and
							// the vectors stay in step with the list.
							if (this.href != null)
							{url = Url.resolve(this.tab.browser.request.url, new Url(this.href));}
							
							// Every detail string ends with a line break.
							this.detailText.append("\n");
							
							// The vectors grow before list.append, so the returned index points at
							// the matching element of each vector.
							this.itemDetails.addElement(this.detailText.toString());
							this.itemLinks.addElement(url);
							this.itemTargets.addElement(this.target);
							this.itemTypes.addElement(this.linkType);
							
							// Show the default icon now; the item's own icon is set once it is loaded
							
							final int itemIndex;
							final String label;
							// list.append returns the new entry's index. The index and label go to
							// ListItemIcon so the icon can be set later without changing the text.
							itemIndex = this.list.append(
								label = this.itemText.toString(),
								this.showIcons ? this.iconCache.defaultIcon : null
							);
							
							// The item's class selects the icon, and the callback may run after
							// this method returns.
							this.iconCache.getIcon(this.itemClass, new ListItemIcon(this, itemIndex, label));
						}
					}
					catch (MalformedUrlException e) {}
				}
				
			}
			else if (this.showDetails && name.compareTo("span") == 0)
			{
				if (this.detailDepth > 0)
				{this.detailDepth--;}
			}
			else if (this.showDetails && name.compareTo("div") == 0)
			{
				if (this.detailDepth > 0)
				{this.detailDepth--;}
			}
			else if (this.showDetails && name.compareTo("p") == 0 && this.ulDepth > 0 && this.liDepth > 0 && this.detailDepth > 0)
			{this.detailText.append("\n\n");}
		}
	}
	
	public final void characters(String c)
	{
		super.characters(c);
		
		if (!this.isInsideDiv())
		{
			if (this.ulDepth > 0 && this.liDepth > 0)
			{
				// Text inside a detail element goes to the detail buffer, capped at 200
				// characters, and only when showDetails is set; otherwise it is dropped. All other
				// item text goes to the label, capped at 50 characters.
				if (this.detailDepth > 0)
				{
					if (this.showDetails)
					{TextUtils.appendCollapsed(this.detailText, c, 200);}
				}
				else
				{TextUtils.appendCollapsed(this.itemText, c, 50);}
			}
		}
	}
	
	/**
	 * Static accessor that ListItemIcon uses to reach the list.
	 */
	public static List getList(ListPage owner)
	{return owner.list;}
}
