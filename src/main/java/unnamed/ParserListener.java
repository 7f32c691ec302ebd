/*
 * Receives the start-tag, end-tag, text and end-of-document events that XmlLoader forwards while
 * parsing.
 */
package unnamed;

public interface ParserListener
{
	public void startElement(String localName, TagAttributes attributes);
	public void endElement(String localName);
	public void characters(String contents);
	public void endDocument();
}
