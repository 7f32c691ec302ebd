package unnamed;

public class AttributeReader {
   private AttributeSource source;

   public AttributeReader(AttributeSource source) {
      this.source = source;
   }

   /**
    * Never returns null; a missing attribute yields an empty string.
    */
   public final String getAttribute(String name) {
      return this.source.getAttributeValue((String)null, name) != null ? this.source.getAttributeValue((String)null, name) : new String();
   }
}
