package unnamed;

import org.xmlpull.v1.XmlPullParser;

// Gives access to the attributes of the parser's current tag.
public final class TagAttributes {
  private XmlPullParser parser;
  
  public TagAttributes(XmlPullParser parser) {
    this.parser = parser;
  }
  
  // Returns the value of the specified attribute, or an empty string if not set.
  public final String getAttribute(String name) {
    String value;
    
    value = parser.getAttributeValue(null, name);
    
    if (value != null)
      return parser.getAttributeValue(null, name);
    else
      return new String();
  }
}
