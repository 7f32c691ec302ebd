/*
 * Reads attributes by name, with no namespace, from the wrapped pull parser, and gives an empty
 * string where the parser has none.
 */
package unnamed;

import org.xmlpull.v1.XmlPullParser;

public class AttributeReader {
   private XmlPullParser source;

   public AttributeReader(XmlPullParser source) {
      this.source = source;
   }

   public final String getAttribute(String name) {
      return this.source.getAttributeValue(null, name) != null ? this.source.getAttributeValue(null, name) : new String();
   }
}
