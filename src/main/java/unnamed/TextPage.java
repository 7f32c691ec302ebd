package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Page object which implements all text-based special page types.
 */
public final class TextPage extends PageMenu
{

/**
 * Form to display.
 */
private Form form;

/**
 * Depth of nested paragraphs. If zero we're outside a paragraph.
 */
private int paragraphDepth;

/**
 * Depth of nested h1. If zero we're outside a h1.
 */
private int headingOneDepth;

/**
 * Depth of nested h2. If zero we're outside a h2.
 */
private int headingTwoDepth;

/**
 * Depth of nested h3. If zero we're outside a h3.
 */
private int headingThreeDepth;

/**
 * Plain text collected from the page.
 */
private StringBuffer text;

/**
 * Allocates a text view.
 */
public TextPage (PageSession page)
{
   super (page);
   
   // Initialize form
   this.form = new Form (page.title);
   this.addMenuCommands();
   this.form.setCommandListener (this);

   // Initialize extracted XML data
   this.paragraphDepth = 0;
   
   this.headingOneDepth = 0;
   this.headingTwoDepth = 0;
   this.headingThreeDepth = 0;

   this.text = new StringBuffer();
}

public final void setTitle(String title)
{
   this.form.setTitle(title);
}

/**
 * Returns the form object
 */
public final Displayable getDisplayable ()
{
   return this.form;
}

/**
 * Returns true, text pages may get the spacer menu item.
 */
public final boolean isSpacerAllowed()
{
   return true;
}

/**
 * Appends the collected plain text to the form.
 */
public final void onDocumentEnd ()
{
   super.onDocumentEnd();

   this.text.append("\n");

   this.form.append(this.text.toString());
   this.text = null;
}

/**
 * Starts new layout elements in the page.
 */
public final void onStartTag (String tag, TagAttributes attributes)
{
   super.onStartTag (tag, attributes);
   if (!this.isInMenu())
   {
      // Switch on tag name
      if (tag.compareTo("p") == 0)
      {
         this.paragraphDepth++;
      }
      else if (tag.compareTo("br") == 0)
      {
         this.text.append("\n");
      }
      else if (tag.compareTo("h1") == 0)
      {
         this.headingOneDepth++;
      }
      else if (tag.compareTo("h2") == 0)
      {
         this.headingTwoDepth++;
      }
      else if (tag.compareTo("h3") == 0)
      {
         this.headingThreeDepth++;
      }
   }
}

/**
 * Completes previous layout.
 */
public final void onEndTag (String tag)
{
   super.onEndTag (tag);
   if (!this.isInMenu())
   {
      // Switch on tag name
      if (tag.compareTo("p") == 0)
      {
         if (this.paragraphDepth > 0)
         {
            this.paragraphDepth--;
         }
         
         this.text.append("\n\n");
      }
      else if (tag.compareTo("h1") == 0)
      {
         if (this.headingOneDepth > 0)
         {
            this.headingOneDepth--;
         }
         
         this.text.append("\n\n");
      }
      else if (tag.compareTo("h2") == 0)
      {
         if (this.headingTwoDepth > 0)
         {
            this.headingTwoDepth--;
         }
         
         this.text.append("\n\n");
      }
      else if (tag.compareTo("h3") == 0)
      {
         if (this.headingThreeDepth > 0)
         {
            this.headingThreeDepth--;
         }
         
         this.text.append("\n");
      }
   }
}

/** 
 * Writes out text to the current tree position.
 */
public final void onText (String text)
{
   super.onText (text);
   if (!this.isInMenu())
   {
      if (this.paragraphDepth > 0 ||
          this.headingOneDepth > 0 ||
          this.headingTwoDepth > 0 ||
          this.headingThreeDepth > 0)
      {
         // Append a collapsed version of the text, up to 8192 characters
         TextUtil.appendCollapsed(this.text, text, 8192);
      }
   }
}
}
