/*
 * Runs an XmlParser over a UTF-8 stream. Start tags, end tags and text are forwarded to the
 * listener, followed by an end-of-document call. With no listener set, parse returns without
 * reading the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class XmlLoader
{
	/**
	 * Receives the parse events
	 */
	public ParserListener listener;
	
	public XmlLoader()
	{
		this.listener = null;
	}
	
	/**
	 * Parses an XML document read from the given stream.
	 *
	 * @throws ParseException if there was some error parsing the document.
	 */
	public final void parse(InputStream in)
	throws ParseException
	{
		try
		{
			if (this.listener == null) return;
			
			// Parse it!
			XmlParser parser = new XmlParser();
			parser.setInput(in, "UTF-8");
			// One TagAttributes wraps the parser and is passed for every start tag. It is meant to
			// be read during that callback, while the parser sits on that tag.
			TagAttributes attributes = new TagAttributes(parser);
			
			// The first event is read before the loop, and event types other than the three
			// handled ones are skipped.
			int eventType = parser.eventType;
			// 1: end of document, 2: start tag, 3: end tag, 4: text
			while (eventType != 1)
			{
				switch (eventType)
				{
					case 2:
						this.listener.startElement(parser.name, attributes);
						break;
					case 3:
						this.listener.endElement(parser.name);
						break;
					case 4:
						this.listener.characters(parser.getText());
						break;
					default:
					break;
				}
				eventType = parser.next();
			}
			
			// endDocument is called only when the loop reaches the end without an exception.
			this.listener.endDocument();
		}
		catch (MarkupException e) {throw new ParseException(e.getMessage());}
		catch (IOException e) {throw new ParseException(e.getMessage());}
	}
	
}
