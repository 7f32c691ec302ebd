/*
 * Turns a parsed HTML page into a selectable list: as the parser feeds start tags, text and end
 * tags, each outermost li inside a ul becomes one row, and its title, detail text, link, target
 * and type are collected along the way. The Vectors texts, links, targets and types stay
 * index-aligned with the list rows, and commandAction relies on that to open the link or show the
 * detail of the selected row. Icons come from a url() in the li's style through the ImageLoader,
 * otherwise from its class through the IconCache. Menu content is left to the superclass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class MessageListForm extends MenuScreen
{
	public MessageListForm(BrowserTab tab, HttpResponse response, boolean showDetails)
	{
		super(tab, response);
		list = new ImageItem(tab.getUrl(), Choice.IMPLICIT);
		addMenuCommands();
		list.setCommandListener(this);
		list.setLayout(Item.LAYOUT_LEFT);
		imageLoader = tab.getBrowser().getApp().getImageLoader();
		iconCache = tab.getBrowser().getApp().getIconCache();
		this.showDetails = showDetails;
		// Nesting counters for a, ul, li and detail regions start at zero; parsing uses them to
		// decide whether text belongs to a row title or to its detail.
		linkDepth = listDepth = itemDepth = detailDepth = 0;
		currentHref = null;
		itemText = new StringBuffer();
		detailText = new StringBuffer();
		texts = new Vector();
		links = new Vector();
		targets = new Vector();
		types = new Vector();
		linkType = null;
		showIcons = true;
		String showIconsProp = tab.getBrowser().getApp().getAppProperty("Norvofen-No-Initial-Icon");
		// A case-insensitive yes turns off the placeholder icon that rows get before their own
		// icon arrives.
		if (showIconsProp != null && showIconsProp.toLowerCase().compareTo("yes") == 0)
		{
			showIcons = false;
		}
	}
	
	public Displayable getDisplayable()
	{
		return list;
	}

	public boolean allowsSpacer()
	{
		// True only when no rows were added.
		return links.size() == 0;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		super.commandAction(command, displayable);
		// Rows whose li had no link hold null in links and are ignored. A non-empty target opens
		// the link in the browser document of that name and shows it; otherwise the link loads in
		// this tab. Both paths pass the inherited useCache flag.
		if (command == ChoiceList.selectCommand || command == SELECT_COMMAND)
		{
			if (list.getSelectedIndex() != -1 && links.elementAt(list.getSelectedIndex()) != null)
			{
				Url url = (Url) links.elementAt(list.getSelectedIndex());
				String target = (String) targets.elementAt(list.getSelectedIndex());
				String type = (String) types.elementAt(list.getSelectedIndex());
				if (target.length() > 0)
				{
					tab.getBrowser().getDocument(target).show();
					tab.getBrowser().getDocument(target).loadUrl(url, type, false, useCache);
				} else
				{
					tab.loadUrl(url, type, false, useCache);
				}
			}
		} else if (command == DETAIL_COMMAND)
		{
			if (list.getSelectedIndex() != -1)
			{
				// The title is the row's current text, and the body is the detail collected for
				// the same index.
				String title	 = list.getItemText(list.getSelectedIndex());
				String detail	 = (String) texts.elementAt(list.getSelectedIndex());
				ConfirmDialog dialog = new ConfirmDialog(0, null, title, detail, null);
				dialog.show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
			}
		}
	}
	
	public void onFinish()
	{
		super.onFinish();
		// links.size() counts every row, linked or not, so the commands appear once any row
		// exists; Select also needs the property set to yes.
		if (links.size() > 0)
		{
			String showCommandProp = tab.getBrowser().getApp().getAppProperty("Norvofen-Select-Menu-Item");
			if (showCommandProp != null)
			{
				if (showCommandProp.toLowerCase().compareTo("yes") == 0)
				{
					getDisplayable().addCommand(SELECT_COMMAND);
				}
			}
			// View detail is the only way to the details, so it doesn't wait for the property.
			if (showDetails)
				getDisplayable().addCommand(DETAIL_COMMAND);
		}
	}
	
	public void onStartTag(String tagName, AttributeReader attributeReader)
	{
		super.onStartTag(tagName, attributeReader);
		// Tags inside the menu section are handled by the superclass only.
		if (!isInMenu())
		{
			if (tagName.compareTo("ul") == 0)
			{
				listDepth++;
			} else if (tagName.compareTo("li") == 0)
			{
				itemDepth++;
				// Only the outermost li of a list starts a row; a nested li only raises itemDepth,
				// and its text joins the outer row.
				if (itemDepth == 1 && listDepth > 0)
				{
					itemText.setLength(0);
					detailText.setLength(0);
					// An item without a link keeps none from the item before it.
					this.currentHref = null;
					// A url() in the style attribute wins over the class attribute; iconIsStyle
					// records which source onEndTag should use.
					iconUrl = parseIconUrl(attributeReader.getAttribute("style"));
					if (iconUrl.length() > 0)
						iconIsStyle = true;
					else
					{
						iconUrl = attributeReader.getAttribute("class");
						iconIsStyle = false;
					}
				}
			} else if (tagName.compareTo("a") == 0)
			{
				linkDepth++;
				// Only an outermost a inside a row sets the link, and a later a in the same row
				// overwrites it. detailDepth is zeroed so a detail region left open before the
				// link no longer captures text.
				if (linkDepth == 1 && listDepth > 0 && itemDepth > 0)
				{
					String href = attributeReader.getAttribute("href");
					this.currentHref = href;
					this.linkTarget = attributeReader.getAttribute("target");
					this.linkType = attributeReader.getAttribute("type");
					this.detailDepth = 0;
				}
			} else if (showDetails && tagName.compareTo("span") == 0
					&& attributeReader.getAttribute("class").compareTo("detail") == 0)
			{
				// Only a span or div whose class is exactly detail opens a detail region, and only
				// while showDetails is on.
				detailDepth++;
			} else if (showDetails && tagName.compareTo("div") == 0
					&& attributeReader.getAttribute("class").compareTo("detail") == 0)
			{
				detailDepth++;
			} else if (showDetails && tagName.compareTo("br") == 0)
			{
				// A br inside a row's detail region becomes one newline; elsewhere br is ignored.
				if (listDepth > 0 && itemDepth > 0 && detailDepth > 0)
				{
					detailText.append("\n");
				}
			} else if (tagName.compareTo("body") == 0)
			{
				PageUtils.loadBackground(attributeReader, imageLoader, response.getUrl(), list);
			}
		}
	}
	
	public void onEndTag(String tagName)
	{
		super.onEndTag(tagName);
		if (!isInMenu())
		{
			if (tagName.compareTo("ul") == 0)
			{
				listDepth--;
			} else if (tagName.compareTo("li") == 0)
			{
				itemDepth--;
				// Closing the outermost li of a list emits the row; the four Vectors and the list
				// grow together so their indices match.
				if (itemDepth == 0 && listDepth > 0)
				{
					// An InvalidUrlException ends the row early: a bad href stops it before
					// anything is added, while a bad icon URL fails after the Vectors and the list
					// already hold the row.
					try
					{
						// Rows stop at 100: once the list holds that many, later li elements add
						// nothing to any Vector or to the list.
						if (list.size() >= 100)
							return;

						Url fullHref = null;
						// A relative href is resolved against the page URL; a row without a link
						// stores null and cannot be opened.
						if (currentHref != null)
							fullHref = Url.resolve(response.getUrl(), new Url(currentHref));
						// The detail always gets a trailing newline, even when it is empty.
						detailText.append("\n");
						texts.addElement(detailText.toString());
						links.addElement(fullHref);
						targets.addElement(linkTarget);
						types.addElement(linkType);
						
						final String itemTitle = itemText.toString();
						// The row index is captured for the callback, which may run after parsing
						// has moved on.
						final int index = list.appendItem(itemTitle, (showIcons ? iconCache.defaultIcon : null));
						ImageCallback callback = new ImageCallback() {
							// An icon wider than 40 pixels replaces the title, so a 120-pixel
							// banner shows without text while a 16-pixel icon keeps it.
							public void onImageLoaded(Image image)
							{
								// IconCache hands out null where it keeps no icons (too few colours)
								list.set(index, image == null || image.getWidth() <= 40 ? itemTitle : null, image);
							}
						};
						
						if (iconIsStyle)
						{
							Url fullIconUrl = Url.resolve(response.getUrl(), new Url(iconUrl));
							imageLoader.loadImage(fullIconUrl.toString(), response.getUrl().toString(), callback);
						} else
						{
							iconCache.getIcon(iconUrl, callback);
						}

					} catch (InvalidUrlException e)
					{
					}
				}
			} else if (tagName.compareTo("a") == 0)
			{
				linkDepth--;
			} else if (showDetails && tagName.compareTo("span") == 0)
			{
				// Closing any span or div lowers the detail depth, but never below zero.
				if (detailDepth > 0) detailDepth--;
			} else if (showDetails && tagName.compareTo("div") == 0)
			{
				if (detailDepth > 0) detailDepth--;
			} else if (showDetails && tagName.compareTo("p") == 0)
			{
				// A closing p inside a detail region adds a blank line.
				if (listDepth > 0 && itemDepth > 0 && detailDepth > 0)
				{
					detailText.append("\n\n");
				}
			}
		}
	}
	
	public void onText(String textData)
	{
		super.onText(textData);
		if (!isInMenu())
		{
			// Text counts only inside a row. Inside a detail region it goes to the detail, and is
			// dropped when details are off; otherwise it goes to the title. appendCollapsed is
			// passed 200 for the detail and 50 for the title.
			if (listDepth > 0 && itemDepth > 0)
			{
				if (detailDepth > 0)
				{
					if (showDetails)
					{
						TextUtils.appendCollapsed(detailText, textData, 200);
					}
				} else
				{
					TextUtils.appendCollapsed(itemText, textData, 50);
				}
			}
		}
	}
	
	/**
	 * Returns the text between the first url( and the next ), with no trimming; for
	 * background:url(a.png), url( sits at 11, the start moves to 15 and ) is at 20, giving a.png.
	 * A missing url(, nothing after it, no ) or an empty url() each give an empty string.
	 */
	private String parseIconUrl(String styleAttr)
	{
		if (styleAttr == null || styleAttr.length() == 0)
			return "";
		
		int index = styleAttr.indexOf("url(");
		if (index < 0)
			return "";
		else
			index += 4;
		
		if (index >= styleAttr.length())
			return "";
		
		int end = styleAttr.indexOf(")", index);
		if (end < 0 || end <= index)
			return "";
		else
			return styleAttr.substring(index, end);
	}
	
	public void onUnseenMessages()
	{
		// The mail row goes first when rows already exist; inserting at 0 in all four Vectors and
		// in the list keeps them aligned. Its target Messages makes Select open the new-message
		// URL in the document of that name.
		if (texts.size() > 0)
		{
			texts.insertElementAt("", 0);
			links.insertElementAt(tab.getBrowser().getApp().getNewMessageUrl(), 0);
			targets.insertElementAt("Messages", 0);
			types.insertElementAt("", 0);
			list.insertItem(0, "[You have mail!]", MailBanner.createBanner(list));
		} else
		{
			texts.addElement("");
			links.addElement(tab.getBrowser().getApp().getNewMessageUrl());
			targets.addElement("Messages");
			types.addElement("");
			list.appendItem("[You have mail!]", MailBanner.createBanner(list));
		}
	}
	
	private ImageItem list;
	private ImageLoader imageLoader;
	private IconCache iconCache;
	private boolean showDetails;
	private int listDepth;
	private int itemDepth;
	private int linkDepth;
	private int detailDepth;
	/**
	 * Raw href of the current row, null when the row has no link.
	 */
	private String currentHref;
	private StringBuffer itemText;
	private StringBuffer detailText;
	private String linkType;
	private String iconUrl;
	private boolean iconIsStyle;
	private String linkTarget;
	private Vector texts;
	private Vector links;
	private Vector targets;
	private Vector types;
	private boolean showIcons;
	
	private static final Command SELECT_COMMAND = new Command("Select", Command.SCREEN, 0);
	private static final Command DETAIL_COMMAND = new Command("View detail", Command.SCREEN, 0);
}
