package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Parser listener which picks the view component depending on the content of
 * the loaded document. After the head element has been parsed, the chosen
 * view becomes the parser's listener and takes over. Information from
 * &lt;head&gt; elements is passed on to the chosen view.
 */
public final class PageRenderer implements PageListener
{

/**
 * Tab session to notify about parsed parts of the document.
 */
private PageSession tab;

/**
 * Parser used to parse the content.
 */
private HtmlLoader parser;

/**
 * User interface component which receives parser events once it has been
 * picked.
 */
private PageMenu handler;

/**
 * Depth on the head element.
 */
private int headDepth;

/**
 * Count of title elements seen.
 */
private int titleDepth;

/**
 * Holds the HTML title value once a title element was found.
 */
public StringBuffer title;

/**
 * Value set with refresh target URL.
 */
public Url refreshUrl;

/**
 * Delay in milliseconds before loading refreshUrl.
 */
public int refreshDelay;

/**
 * Count of history navigation items to go back.
 */
public int backSteps;

/**
 * True if a meta tag with name=spot-unseen-messages was found. If true, an
 * [m] is added to the title of the tab.
 */
private boolean unseenFlag;

/**
 * Creates a renderer for the given tab.
 */
public PageRenderer (PageSession tab)
{
   this.tab = tab;
   this.parser = new HtmlLoader();
   this.parser.listener = this;

   this.handler = null;
   this.headDepth = 0;
   this.titleDepth = 0;
   this.refreshUrl = null;
   this.backSteps = 0;
   this.unseenFlag = false;
   this.title = null;
}

/**
 * Chooses the view for the current page based on its URL and content type,
 * parsing HTML content to let the head elements pick the view. Falls back to
 * the fallback view when nothing was chosen.
 */
public final PageMenu createHandler ()
{
   try
   {
      // Gather some metainformation about the page, and determine if it's even
      // feasible to load the document.
      String url = tab.navigator.currentPage.url.url;
      String contentType = tab.navigator.currentPage.response.contentType;
      if (contentType == null)
      {
         // No content-type; give a generic error.
      }
      else if (url.compareTo("about:blank") == 0)
      {
         // Use the default UI and display a blank screen.
         tab.navigator.clearHistory();
         this.handler = new PageView (tab);
         this.handler.onDocumentEnd();
      }
      else if (url.compareTo("about:unsupported") == 0)
      {
         // Do nothing.
      }
      else if (contentType.indexOf("image/png") == 0 ||
               contentType.indexOf("image/jpeg") == 0)
      {
         // Image type; use the image view.
         this.handler = new ImagePage (tab);
         this.handler.onDocumentEnd();
      }
      else if (contentType.indexOf("text/html") == 0 ||
               contentType.indexOf("application/xhtml+xml") == 0)
      {
         // HTML contents. Parse the complete page.
         try
         {
            this.parser.load
               (new ByteArrayInputStream
                  (tab.navigator.currentPage.response.body));
         }
         catch (LoadException err)
         {
         }
      }         
      else if (contentType.indexOf("x-application/norvofen-multimedia") == 0)
      {
         // Multimedia page. Only the data up to and including the first zero
         // byte is parsed.
         try
         {
            byte[] body = tab.navigator.currentPage.response.body;
            int index = 0;
            while (true)
            {
               if (index >= body.length)
               {
                  break;
               }
               if (body[index++] == 0)
               {
                  break;
               }
            }

            // Create document handler and load document data
            this.handler = new MultimediaPage(this.tab);
            this.parser.load
               (new ByteArrayInputStream
                  (tab.navigator.currentPage.response.body, 0, index));
         }
         catch (LoadException err)
         {
            // A half-built multimedia view gives way to the fallback view.
            this.handler = null;
         }
      }
   }
   catch (Throwable err)
   {
      // On any error, including OutOfMemoryError, replace the handler with a
      // plain fallback view.
      this.handler = null;
   }

   // If the handler object is still null, it's some kind of unhandled
   // content type.
   if (this.handler == null)
   {
      // Use reduced fallback mode
      this.handler = new FallbackPage (tab);
      this.handler.onDocumentEnd();
   }

   return this.handler;
}

/**
 * Called when document parsing completes. Nothing to do here.
 */
public final void onDocumentEnd ()
{
}

/**
 * Parses head tag items that aren't parts of the body.
 */
public final void onStartTag (String tag, TagAttributes attributes)
{
   if (tag.compareTo("head") == 0)
   {
      this.headDepth++;
      return;
   }
   
   // A CSS link element indicates the need for a different view.
   else if (tag.compareTo("link") == 0 && this.handler == null)
   {
      // Get href and rel attributes
      String href = attributes.getAttribute("href");
      String rel = attributes.getAttribute("rel");

      // Choose view handler based on style sheet being used
      if (rel.compareTo("stylesheet") == 0)
      {
         if (href.indexOf("spot-default.css") != -1)
         {
            this.handler = new PageView (this.tab);
            return;
         }
         else if (href.indexOf("spot-list.css") != -1)
         {
            this.handler = new ListView (this.tab,
                                         false);
            return;
         }
         else if (href.indexOf("spot-doublelist.css") != -1)
         {
            this.handler = new ListView (this.tab,
                                         true);
            return;
         }
         else if (href.indexOf("spot-textform.css") != -1)
         {
            this.handler = new FormPage (this.tab);
            return;
         }
         else if (href.indexOf("spot-text.css") != -1)
         {
            this.handler = new TextPage (this.tab);
            return;
         }
         else if (href.indexOf("spot-") != -1 &&
                  href.indexOf(".css", href.indexOf("spot-") + 5) != -1)
         {
            // Unrecognized name of this type - use fallback view
            this.handler = new FallbackPage (this.tab);
            return;
         }
      }
   }

   // The first title element starts the title buffer.
   else if (tag.compareTo("title") == 0)
   {
      if (this.titleDepth++ == 0)
      {
         this.title = new StringBuffer();
      }
   }

   // Various metadata
   else if (tag.compareTo("meta") == 0)
   {
      // Initialize meta attributes
      String content = attributes.getAttribute("content");

      // Is it a redirect?
      if (attributes.getAttribute("http-equiv").compareTo("refresh") == 0)
      {
         try
         {
            // Initialize refresh time
            if (content.indexOf(';') == -1)
            {
               this.refreshDelay = Integer.parseInt (content);
            }
            else
            {
               this.refreshDelay = Integer.parseInt
                  (content.substring (0, content.indexOf(';')));
            }

            // Convert refresh time from seconds to ms
            this.refreshDelay *= 1000;

            // If there is a 'url' part of the refresh attribute,
            // initialize refresh URL to it
            if (content.indexOf("url=") != -1)
            {
               this.refreshUrl = Url.resolve (
                     tab.navigator.currentPage.url,
                     new Url (content.substring (
                        content.indexOf("url=") + 4)));
            }
            return;
         }
         catch (NumberFormatException err)
         {
            this.refreshDelay = 0;
            this.refreshUrl = null;
            return;
         }
         catch (InvalidUrlException err)
         {
            this.refreshDelay = 0;
            this.refreshUrl = null;
            return;
         }
      }

      // Named metadata.
      if (attributes.getAttribute("name").compareTo("spot-history") == 0)
      {
         if (content.compareTo("clear") == 0)
         {
            tab.navigator.clearHistory ();
            return;
         }
         else
         {
            try
            {
               this.backSteps = Integer.valueOf(content);
               return;
            }
            catch (NumberFormatException err)
            {
               // ignore invalid values
            }
         }
      } 
      else if (attributes.getAttribute("name").compareTo("spot-reload") == 0)
      {
         // Reload another tab if it exists and isn't this one
         PageSession target =
            this.tab.host.findTab(content,
                                  false);
         if (target == null || target == this.tab)
         {
            return;
         }
         else
         {
            target.navigator.reload();
            return;
         }
      }
      else if (attributes.getAttribute("name").compareTo("spot-cache-remove")
            == 0)
      {
         if (content.length() > 0)
         {
            this.tab.navigator.addEntry(content);
            return;
         }
      }  
      else if (attributes.getAttribute("name").compareTo("spot-window")
            == 0)
      {
         if (content.compareTo("close") == 0)
         {
            this.tab.close ();
         }
         else if (
            content.compareTo("activate") == 0)
         {
            // Only when this tab isn't the current one.
            if (this.tab != this.tab.host.currentTab)
            {
               this.tab.activate ();
            }
         }
         return;
      }
      else if (attributes.getAttribute("name").compareTo("spot-alert")
         == 0)
      {
         // Play alert sound notifications
         Display display = this.tab.host.application.getDisplay();
         if (content.compareTo("alarm") == 0)
         {
            AlertType.ALARM.playSound(display);
         }
         else if (content.compareTo("confirmation") == 0)
         {
            AlertType.CONFIRMATION.playSound(display);
         }
         else if (content.compareTo("error") == 0)
         {
            AlertType.ERROR.playSound(display);
         }
         else if (content.compareTo("warning") == 0)
         {
            AlertType.WARNING.playSound(display);
         }
         else if (content.compareTo("info") == 0)
         {
            AlertType.INFO.playSound(display);
         }
      }
      else if (attributes.getAttribute("name").compareTo("spot-unseen-messages")
         == 0)
      {
         // Mark the title as having unseen messages
         this.unseenFlag = true;
      }
   }
}

/**
 * At the end of the head, hands the collected head data and the parser over
 * to the chosen handler.
 */
public final void onEndTag (String tag)
{
   if (tag.compareTo("head") == 0)
   {
      // Go back in history after a short delay, on a separate thread.
      if (this.backSteps > 0)
      {
         (new Thread()
         {
            // Reference to the enclosing renderer
            private final PageRenderer renderer =
               PageRenderer.this;

            public final void run ()
            {
               try
               {
                  Thread.sleep (100L);
                  PageRenderer.getTab(renderer).navigator.navigateBack
                     (renderer.backSteps);
               }
               catch (Exception err)
               {
                  // ignore
               }
            }
         }).start();
      }

      // Once we exit the head, the handler takes charge of parsing the
      // remaining document data.
      if ((--this.headDepth) == 0)
      {
         if (this.handler != null)
         {
            // Merge information from head into handler
            if (this.title != null)
            {
               this.handler.setTitle(
                  (this.unseenFlag ? "[m] " : "") + this.title.toString());
            }
            this.handler.setPendingNavigation(this.refreshDelay,
                                              this.refreshUrl);

            // Pass the parser state to the page view
            this.parser.listener = this.handler;
         }
      }
   }
   else if (tag.compareTo("title") == 0)
   {
      --this.titleDepth;
   }
}

/** 
 * Writes out text to the current tree position.
 */
public final void onText (String text)
{
   if (this.titleDepth > 0)
   {
      // Title is limited to 20 characters
      TextUtil.appendCollapsed(this.title, text, 20);
   }
}

/**
 * Getter function to get tab object. 
 */
public static PageSession getTab (PageRenderer renderer)
{
   return renderer.tab;
}
}
