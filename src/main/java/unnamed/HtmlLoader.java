/*
 * Reads an HTML stream as UTF-8 and forwards each parse event to a single listener: start tags
 * with their attributes, end tags and text. When the end-of-document event arrives, it calls
 * onDocumentEnd. Parser and I/O failures are rethrown as LoadException, carrying only the message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class HtmlLoader
{
    public PageListener listener = null;

    public final void load(InputStream in) throws LoadException
    {
        try
        {
            // With no listener set, the stream is never parsed or read.
            if (listener == null)
            {
                // Nothing to report to.
                return;
            }

            // Parse as UTF-8.
            HtmlParser parser = new HtmlParser();
            parser.parse(in, "UTF-8");
            // One attribute view is built over the parser and passed with every start tag, so a
            // listener should read the attributes during onStartTag.
            TagAttributes attrs = new TagAttributes(parser);
            int eventType = parser.eventType;
            // 1: end of document
            while (eventType != 1)
            {
                // Any event code other than 2, 3 or 4 is skipped without a callback, and the loop
                // moves on to the next event.
                switch (eventType)
                {
                    case 2: // start tag
                        listener.onStartTag(parser.name, attrs);
                        break;
                    case 3: // end tag
                        listener.onEndTag(parser.name);
                        break;
                    case 4: // text
                        listener.onText(parser.text());
                        break;
                }
                eventType = parser.next();
            }
            listener.onDocumentEnd();
        }
        catch (NestedException e)
        {
            throw new LoadException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new LoadException(e.getMessage());
        }
    }
}
