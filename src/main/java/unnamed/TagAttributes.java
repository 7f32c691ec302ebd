package unnamed;

// Gives access to the attributes of the parser's current tag.
public final class TagAttributes {
  private HtmlParser parser;
  
  public TagAttributes(HtmlParser parser) {
    this.parser = parser;
  }
  
  // Returns the value of the specified attribute, or an empty string if not set.
  public final String getAttribute(String name) {
    String value;
    
    value = parser.getAttribute(null, name);
    
    if (value != null)
      return parser.getAttribute(null, name);
    else
      return new String();
  }
}
