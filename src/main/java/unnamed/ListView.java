/*
 * Turns a parsed HTML page into a native phone list. Start-tag, end-tag and text events are
 * tracked with depth counters. Each outermost li inside a ul becomes one row once it closes. The
 * row's link, target, type and detail text go into four vectors that are appended together.
 * Selecting a row loads its link in this session or in a named tab, and "View detail" shows the
 * detail text in an alert. Events that fall inside the menu part of the page are handled only by
 * the superclass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ListView extends PageMenu
{
    public List list;
    private ImageLoader imageLoader;
    private boolean showDetails;
    /**
     * Counts open ul elements. Rows are collected only while this count is above zero.
     */
    private int listDepth;
    /**
     * Counts open li elements, nested ones included. Only the step from 0 to 1 starts a new row,
     * and only the step back to 0 finishes one.
     */
    private int itemDepth;
    /**
     * Counts open a elements, so that a link nested inside another link is not recorded.
     */
    private int linkDepth;
    /**
     * Counts open detail span/div elements. While it is above zero, text goes to the detail text
     * instead of the title.
     */
    private int detailDepth;
    private String linkHref;
    private StringBuffer titleText;
    private StringBuffer detailText;
    private String iconUrl;
    /**
     * True when the icon came from a style url(...) and must be resolved against the page URL;
     * false when it is the raw class attribute.
     */
    private boolean hasIconUrl;
    private String linkTarget;
    private String linkType;
    private Vector detailTexts;
    private Vector itemUrls;
    private Vector itemTargets;
    private Vector itemTypes;
    private boolean showIcons;

    private static final Command selectCommand = new Command(
        "Select", Command.SCREEN, 0);
    private static final Command detailCommand = new Command(
        "View detail", Command.SCREEN, 0);

    public ListView(PageSession s, boolean withDetails)
    {
        super(s);
        String v;

        // Create the vanilla J2ME list.
        list = new List(s.title, List.IMPLICIT);
        addMenuCommands();
        list.setCommandListener(this);

        // Objects for parsing and loading.
        imageLoader = s.host.application.imageLoader;
        // When this is false, detail markup is ignored and no "View detail" command is added.
        showDetails = withDetails;
        listDepth = 0;
        itemDepth = 0;
        linkDepth = 0;
        detailDepth = 0;
        linkHref = null;
        titleText = new StringBuffer();
        detailText = new StringBuffer();
        linkType = null;
        detailTexts = new Vector();
        itemUrls = new Vector();
        itemTargets = new Vector();
        itemTypes = new Vector();
        showIcons = true;

        // An application property can turn off the placeholder icon
        // shown before an item's own icon has loaded.
        v = s.host.application.getAppProperty(
            "Norvofen-No-Initial-Icon");
        // The property is lowercased first, so "YES" or "Yes" also turns the placeholder off. Any
        // other value, or no property, keeps it.
        if (v != null)
        {
            v = v.toLowerCase();
            if (v.compareTo("yes") == 0)
                showIcons = false;
        }
    }

    public final void setTitle(String title)
    {
        list.setTitle(title);
    }

    public final Displayable getDisplayable()
    {
        // Return the vanilla J2ME list.
        return list;
    }

    /**
     * Once an item has been added, the spacer menu item is refused.
     */
    public final boolean isSpacerAllowed()
    {
        // The spacer is allowed only while no list item has been added.
        if (itemUrls.size() == 0)
            return true;
        else
            return false;
    }

    public final void commandAction(Command c, Displayable d)
    {
        super.commandAction(c, d);

        if (c == List.SELECT_COMMAND || c == selectCommand)
        {
            // An index of -1 means the list has no selected row.
            if (list.getSelectedIndex() != -1)
            {
                // PRES: a list item was indeed selected.
                if (itemUrls.elementAt(
                        list.getSelectedIndex()) != null)
                {
                    String target;
                    target = (String)itemTargets.elementAt(
                        list.getSelectedIndex());
                    // A non-empty target goes to the tab of that name; getTab matches titles
                    // case-insensitively and creates the tab if needed. That tab is activated
                    // before the load starts.
                    if (target.length() > 0)
                    {
                        PageSession p;
                        p = session.host.getTab(target);
                        p.activate();
                        p.load((Url)itemUrls.elementAt(
                                list.getSelectedIndex()),
                            (String)itemTypes.elementAt(
                                list.getSelectedIndex()));
                    }
                    else
                    {
                        // With an empty target, the link replaces the page in this same session.
                        session.load(
                            (Url)itemUrls.elementAt(
                                list.getSelectedIndex()),
                            (String)itemTypes.elementAt(
                                list.getSelectedIndex()));
                    }
                }
            }
        }
        else
        if (c == detailCommand)
        {
            if (list.getSelectedIndex() != -1)
            {
                // PRES: a list item was indeed selected.
                AlertForm a = new AlertForm(
                    0,
                    null,
                    list.getString(list.getSelectedIndex()),
                    (String)detailTexts.elementAt(
                        list.getSelectedIndex()), null);
                a.show(session.host.application.getDisplay(),
                    list);
            }
        }
    }

    /**
     * Copies a child list's selected row onto this list. A child that is not a ListView fails the
     * cast and is ignored.
     */
    public final void onChildAdded(PageMenu m)
    {
        // Take over the selection of a child list.
        try
        {
            ListView ch = (ListView)m;
            list.setSelectedIndex(ch.list.getSelectedIndex(), true);
        }
        catch (ClassCastException e)
        {
            // The child is not a list view.
        }
    }

    public final void onDocumentEnd()
    {
        super.onDocumentEnd();
        // Both commands are added only when at least one row was collected. An empty list
        // therefore gets neither command.
        if (itemUrls.size() > 0)
        {
            String v;

            // An application property chooses whether the list gets
            // an explicit "Select" command.
            v = session.host.application.getAppProperty(
                "Norvofen-Select-Menu-Item");
            if (v != null)
            {
                v = v.toLowerCase();
                if (v.compareTo("yes") == 0)
                    list.addCommand(selectCommand);
            }
            // The detail command is the only way to the details, so it doesn't wait for the
            // select property.
            if (showDetails)
                list.addCommand(detailCommand);
        }
    }

    public final void onStartTag(String tag, TagAttributes attrs)
    {
        super.onStartTag(tag, attrs);
        if (!isInMenu())
        {
            if (tag.compareTo("ul") == 0)
            {
                listDepth += 1;
            }
            else
            if (tag.compareTo("li") == 0)
            {
                // Ignore list items outside top-level items.
                if (itemDepth == 0 && listDepth > 0)
                {
                    titleText.setLength(0);
                    detailText.setLength(0);
                    linkHref = null;

                    // Iconic images can be specified via style attribute
                    // or via class.
                    iconUrl = extractUrl(attrs.getAttribute("style"));
                    if (iconUrl.length() > 0)
                    {
                        hasIconUrl = true;
                    }
                    else
                    {
                        hasIconUrl = false;
                        iconUrl = attrs.getAttribute("class");
                    }
                }
                itemDepth += 1;
            }
            else
            if (tag.compareTo("a") == 0)
            {
                // Ignore multiple links, and links outside top-level items.
                if (linkDepth == 0 && listDepth > 0 && itemDepth > 0)
                {
                    linkHref = attrs.getAttribute("href");
                    linkTarget = attrs.getAttribute("target");
                    linkType = attrs.getAttribute("type");
                    detailDepth = 0;
                }
                linkDepth += 1;
            }
            else
            if (showDetails && (tag.compareTo("span") == 0 &&
                    attrs.getAttribute("class").compareTo(
                        "detail") == 0))
            {
                detailDepth += 1;
            }
            else
            if (showDetails && (tag.compareTo("div") == 0 &&
                    attrs.getAttribute("class").compareTo(
                        "detail") == 0))
            {
                detailDepth += 1;
            }
            else
            if (showDetails && (tag.compareTo("br") == 0))
            {
                // Inside a detail region, a br becomes a single newline.
                if (listDepth > 0 && itemDepth > 0 && detailDepth > 0)
                    detailText.append("\n");
            }
        }
    }

    public final void onEndTag(String tag)
    {
        super.onEndTag(tag);
        if (!isInMenu())
        {
            if (tag.compareTo("ul") == 0)
            {
                listDepth -= 1;
            }
            else
            if (tag.compareTo("li") == 0)
            {
                itemDepth -= 1;
                // A row is finished only when the outermost li closes while still inside a ul.
                if (itemDepth == 0 && listDepth > 0)
                {
                    try
                    {
                        // At most 100 rows are added. Items after that are parsed but dropped.
                        if (list.size() < 100)
                        {
                            // Add the current list item.
                            Url url = null;
                            // The href is resolved against the current page URL. An invalid href
                            // throws before anything is appended, so that item is skipped
                            // entirely.
                            if (linkHref != null)
                                url = Url.resolve(
                                    session.navigator.url.url,
                                    new Url(linkHref));
                            // Every stored detail text ends with a newline, even when it is empty.
                            detailText.append("\n");
                            detailTexts.addElement(detailText.toString());
                            itemUrls.addElement(url);
                            itemTargets.addElement(linkTarget);
                            itemTypes.addElement(linkType);
                            String title = titleText.toString();
                            // The index returned by append is the row the icon callback will later
                            // update.
                            int index = list.append(title,
                                // Start with a placeholder icon.
                                showIcons? imageLoader.placeholderIcon : null);

                            // Load the icon for the new item.
                            ListItemIconCallback callback =
                                new ListItemIconCallback(
                                    this, index, title);
                            // The row is already in the list at this point. If this icon URL is
                            // invalid, the row stays with its placeholder and no icon load starts.
                            if (hasIconUrl)
                            {
                                Url imageUrl = Url.resolve(
                                    session.navigator.url.url,
                                    new Url(iconUrl));
                                imageLoader.load(imageUrl, callback);
                            }
                            else
                                imageLoader.load(iconUrl, callback);
                        }
                    }
                    catch (InvalidUrlException e)
                    {
                        // An invalid URL is ignored.
                    }
                }
            }
            else
            if (tag.compareTo("a") == 0)
            {
                linkDepth -= 1;
            }
            else
            if (showDetails && tag.compareTo("span") == 0)
            {
                if (detailDepth > 0)
                    detailDepth -= 1;
            }
            else
            if (showDetails && tag.compareTo("div") == 0)
            {
                if (detailDepth > 0)
                    detailDepth -= 1;
            }
            else
            if (showDetails && tag.compareTo("p") == 0)
            {
                // Inside a detail region, a closing p adds a blank line.
                if (listDepth > 0 && itemDepth > 0 && detailDepth > 0)
                    detailText.append("\n\n");
            }
        }
    }

    public final void onText(String text)
    {
        super.onText(text);
        if (!isInMenu())
        {
            // Text outside a row is ignored. Inside a row, detail text goes to detailText, and all
            // other text goes to titleText, link text included.
            if (listDepth > 0 && itemDepth > 0)
            {
                if (detailDepth > 0)
                {
                    if (showDetails)
                        TextUtil.appendCollapsed(
                            detailText, text, 200);
                }
                else
                    TextUtil.appendCollapsed(
                        titleText, text, 50);
            }
        }
    }

    /**
     * Returns the text between "url(" and the next ")". For "background:url(i.png)", "url(" is at
     * index 11, so start is 15 and ")" is at 20, giving "i.png". Null, empty, missing "url(",
     * "url()" and an unclosed "url(" all give "".
     */
    private static String extractUrl(String style)
    {
        // Returns the text inside url(...), or an empty string.
        if (style != null)
        {
            if (style.length() > 0)
            {
                int start, end;

                start = style.indexOf("url(");
                if (start < 0)
                    return "";

                start += 3 + 1;
                if (start >= style.length())
                    return "";
                else
                {
                    end = style.indexOf(")", start);
                    if (end < 0 || end <= start)
                        return "";
                    return style.substring(start, end);
                }
            }
        }
        return "";
    }

    /**
     * Static accessor that ListItemIconCallback uses to reach the list.
     */
    public static List getList(ListView view)
    {
        return view.list;
    }
}
