/*
 * Turns a parsed page into a plain form of text. Text inside p elements is collected into one
 * buffer, and the whole buffer is appended to the form when the document ends. A blank page
 * instead shows a sign-in line on the home tab, or "Loading..." on any other tab. Events inside
 * the menu part of the page are handled only by the superclass.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PageView extends PageMenu
{
    private Form form;
    /**
     * Counts open p elements. Text is kept only while this count is above zero.
     */
    private int paragraphDepth;
    private StringBuffer textBuffer;

    public PageView(PageSession s)
    {
        super(s);
        form = new Form(s.title);
        addMenuCommands();
        form.setCommandListener(this);
        paragraphDepth = 0;
        textBuffer = new StringBuffer();
    }

    public final void setTitle(String title)
    {
        form.setTitle(title);
    }

    public final Displayable getDisplayable()
    {
        return form;
    }

    public final boolean isSpacerAllowed()
    {
        return true;
    }

    public final void onDocumentEnd()
    {
        super.onDocumentEnd();
        String url = session.navigator.url.url.url;
        // The blank-page text depends on whether this session is the home tab. On the home tab it
        // reads the stored username from the settings store.
        if (url.compareTo("about:blank") == 0)
        {
            // PRES: blank page
            if (session == session.host.homeTab)
            {
                SettingsStore settings = new SettingsStore();
                form.append("Signing in as " +
                    settings.getUser() + "...");
            }
            else
                form.append("Loading...");
        }
        else
        {
            // PRES: non-blank page
            form.append(textBuffer.toString());
            textBuffer = null;
        }
    }

    public final void onStartTag(String tag, TagAttributes attrs)
    {
        super.onStartTag(tag, attrs);
        if (!isInMenu())
        {
            if (tag.compareTo("p") == 0)
            {
                paragraphDepth += 1;
                // A paragraph that opens when the buffer already holds text adds a newline first.
                // For "<p>a</p><p>b</p>", the buffer becomes "a\n", then "a\n\n", and finally
                // "a\n\nb\n".
                if (textBuffer.length() > 0)
                    textBuffer.append("\n");
            }
        }
    }

    public final void onEndTag(String tag)
    {
        super.onEndTag(tag);
        if (!isInMenu())
        {
            if (tag.compareTo("p") == 0)
            {
                // The count never drops below zero, but a closing p always adds a newline.
                if (paragraphDepth > 0)
                    paragraphDepth -= 1;
                textBuffer.append("\n");
            }
        }
    }

    public final void onText(String text)
    {
        super.onText(text);
        if (!isInMenu())
        {
            if (paragraphDepth > 0)
                TextUtil.appendCollapsed(
                    textBuffer, text, 100);
        }
    }
}
