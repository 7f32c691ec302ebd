/*
 * Picks how a response is shown from its content type. Images get an image screen at once, HTML
 * and XHTML are parsed so that a stylesheet link in the head chooses the page class, and the
 * custom multimedia type gets a media page fed with the markup part of its body. Meta tags in the
 * head drive refresh, back history, other tabs, cache eviction, window control and alert sounds.
 * When the outermost head closes, the collected title, refresh, unseen-messages flag and cache
 * flag pass to the page. If no page results, the tab loads its unsupported page and null is
 * returned.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Chooses the page object for a response and reads head metadata. Opening tags arrive in
 * onStartTag, closing tags in onEndTag and text in onText. Once the outermost head closes,
 * parsing continues with the page as listener.
 */
public class MarkupHandler implements PageListener {
   private BrowserTab window;
   private SettingsLoader parser;
   /**
    * Stays null until a content type or stylesheet link selects a page class.
    */
   private MenuScreen page;
   private int headDepth;
   private int titleDepth;
   private HttpResponse response;
   /**
    * Set by a spot-unseen-messages meta tag and passed to the page when the head closes.
    */
   private boolean unseenMessages;
   /**
    * Cleared by spot-nocache with content nextpage; becomes the page's use-cache setting.
    */
   private boolean cacheable;
   public StringBuffer title;
   public Url refreshUrl;
   /**
    * Refresh delay in milliseconds; 0 when there is none or it could not be parsed.
    */
   public int refreshDelay;
   /**
    * A positive value makes each closing head step back that many history entries.
    */
   public int historyPosition;

   public MarkupHandler(BrowserTab window) {
      this.parser = new SettingsLoader();
      this.page = null;
      this.headDepth = 0;
      this.titleDepth = 0;
      this.unseenMessages = false;
      this.cacheable = true;
      // A head without a title gives an empty one.
      this.title = new StringBuffer();
      this.refreshUrl = null;
      this.refreshDelay = 0;
      this.historyPosition = 0;
      this.window = window;
      this.parser.setListener(this);
   }

   public MenuScreen createPage(HttpResponse response) {
      try {
         this.response = response;
         String contentType = response.getContentType();
         if (contentType != null) {
            // indexOf(...) != 0 means the type does not start with that prefix, so a type with
            // trailing parameters, such as text/html; charset=utf-8, still takes the HTML branch.
            if (contentType.indexOf("image/png") != 0 && contentType.indexOf("image/jpeg") != 0) {
               if (contentType.indexOf("text/html") != 0 && contentType.indexOf("application/xhtml+xml") != 0) {
                  if (contentType.indexOf("x-application/norvofen-multimedia") == 0) {
                     try {
                        byte[] data = response.getBody();
                        // only the markup up to and including the first zero byte is parsed
                        int pos = 0;
                        // Example: the bytes a, b, 0, c stop with pos at 3, so three bytes are
                        // parsed.
                        while (pos < data.length && data[pos++] != 0) {
                        }
                        // The media page exists before parsing, so a stylesheet link in its head
                        // cannot replace it.
                        this.page = new MediaPage(this.window, response);
                        this.parser.parse(new ByteArrayInputStream(data, 0, pos));
                     }
                     catch (LoadException ex) {
                        // Markup that fails to parse leaves no half-built page.
                        this.page = null;
                     }
                  }
               } else {
                  try {
                     // Here onStartTag creates the page during parsing; a parse failure is only
                     // printed and keeps any page already chosen.
                     this.parser.parse(new ByteArrayInputStream(response.getBody()));
                  }
                  catch (LoadException ex) {
                     ex.printStackTrace();
                  }
               }
            } else {
               // Images need no markup, so the page is finished at once.
               this.page = new ImageScreen(this.window, response);
               this.page.onFinish();
            }
         }
      }
      catch (Throwable ex) {
         // Any other failure, including one thrown while a page is built during parsing, discards
         // the page.
         this.page = null;
         ex.printStackTrace();
      }
      // A null content type, or one that matches no branch, also ends here when no page was set.
      if (this.page == null) {
         this.window.load(new Url("res:///unsupported.html"));
      }
      return this.page;
   }

   public void onStart() {
   }

   public void onFinish() {
   }

   public void onStartTag(String tag, AttributeReader attributes) {
      if (tag.compareTo("head") == 0) {
         ++this.headDepth;
      } else if (tag.compareTo("link") == 0 && this.page == null) {
         // Missing attributes come back as empty strings, so the chained compareTo and indexOf
         // calls below never meet null.
         String href = attributes.getAttribute("href");
         if (attributes.getAttribute("rel").compareTo("stylesheet") == 0) {
            if (href.indexOf("spot-default.css") != -1) {
               this.page = new PlainTextScreen(this.window, this.response);
            } else if (href.indexOf("spot-list.css") != -1) {
               this.page = new MessageListForm(this.window, this.response, false);
            } else if (href.indexOf("spot-doublelist.css") != -1) {
               this.page = new MessageListForm(this.window, this.response, true);
            } else if (href.indexOf("spot-textform.css") != -1) {
               this.page = new FormPage(this.window, this.response);
            } else if (href.indexOf("spot-text.css") != -1) {
               this.page = new HtmlTextScreen(this.window, this.response);
            } else if (href.indexOf("spot-") != -1 && href.indexOf(".css", href.indexOf("spot-") + 5) != -1) {
               this.window.load(new Url("res:///unsupported.html"));
               this.page = null;
            }
         }
      } else if (tag.compareTo("title") == 0) {
         // Only the outermost title resets the buffer; nested titles keep appending.
         if (this.titleDepth++ == 0) {
            this.title = new StringBuffer();
         }
      } else if (tag.compareTo("meta") == 0) {
         String content = attributes.getAttribute("content");
         if (attributes.getAttribute("http-equiv").compareTo("refresh") == 0) {
            try {
               // The delay is the content before the first character 59, or all of it when there
               // is none, and seconds become milliseconds. Example: content 3 gives 3000.
               if (content.indexOf(59) == -1) {
                  this.refreshDelay = Integer.parseInt(content);
               } else {
                  this.refreshDelay = Integer.parseInt(content.substring(0, content.indexOf(59)));
               }
               this.refreshDelay *= 1000;
               // The text after url= is resolved against the response URL; the match is
               // case-sensitive.
               if (content.indexOf("url=") != -1) {
                  this.refreshUrl = Url.resolve(this.response.getUrl(), new Url(content.substring(content.indexOf("url=") + 4)));
               }
            }
            catch (NumberFormatException ex) {
               // A bad number or URL leaves no refresh at all.
               this.refreshDelay = 0;
               this.refreshUrl = null;
            }
            catch (InvalidUrlException ex) {
               this.refreshDelay = 0;
               this.refreshUrl = null;
            }
         } else if (attributes.getAttribute("name").compareTo("spot-history") == 0) {
            // clear empties the back history. Any other content is read as an integer and acted on
            // when the head closes; a non-number is ignored.
            if (content.compareTo("clear") == 0) {
               this.window.clearBackHistory();
            } else {
               try {
                  this.historyPosition = Integer.valueOf(content);
               }
               catch (NumberFormatException ex) {
               }
            }
         } else if (attributes.getAttribute("name").compareTo("spot-reload") == 0) {
            // Reloads the matching document in another tab; the current tab is never reloaded this
            // way.
            BrowserTab tab = this.window.getBrowser().findDocument(content, false);
            if (tab != null && tab != this.window) {
               tab.reload();
            }
         } else if (attributes.getAttribute("name").compareTo("spot-cache-remove") == 0) {
            if (content.length() > 0) {
               // The content value is evicted from the PageLoader singleton.
               PageLoader.getInstance().evict(content);
            }
         } else if (attributes.getAttribute("name").compareTo("spot-nocache") == 0) {
            if (content.equals("nextpage")) {
               this.cacheable = false;
            }
         } else if (attributes.getAttribute("name").compareTo("spot-window") == 0) {
            if (content.compareTo("close") == 0) {
               this.window.close();
            } else if (content.compareTo("activate") == 0 && this.window != this.window.getBrowser().getActiveDocument()) {
               // activate shows this tab only when it is not already the active document.
               this.window.show();
            }
         } else if (attributes.getAttribute("name").compareTo("spot-alert") == 0) {
            Display display = this.window.getBrowser().getApp().getDisplay();
            if (content.compareTo("alarm") == 0) {
               AlertType.ALARM.playSound(display);
            } else if (content.compareTo("confirmation") == 0) {
               AlertType.CONFIRMATION.playSound(display);
            } else if (content.compareTo("error") == 0) {
               AlertType.ERROR.playSound(display);
            } else if (content.compareTo("warning") == 0) {
               AlertType.WARNING.playSound(display);
            } else if (content.compareTo("info") == 0) {
               AlertType.INFO.playSound(display);
            }
         } else if (attributes.getAttribute("name").compareTo("spot-unseen-messages") == 0) {
            this.unseenMessages = true;
         }
      }
   }

   public void onEndTag(String tag) {
      if (tag.compareTo("head") == 0) {
         // Runs on every closing head, nested or not, while historyPosition is positive.
         if (this.historyPosition > 0) {
            this.window.goBack(this.historyPosition);
         }
         // If no page was chosen, nothing is handed over and the parse events keep coming here.
         if (--this.headDepth == 0 && this.page != null) {
            if (this.unseenMessages) {
               this.page.onUnseenMessages();
            }
            this.page.setTitle(this.title.toString());
            this.page.setRefresh(this.refreshDelay, this.refreshUrl);
            this.parser.setListener(this.page);
            this.page.setUseCache(this.cacheable);
         }
      } else if (tag.compareTo("title") == 0) {
         --this.titleDepth;
      }
   }

   public void onText(String text) {
      if (this.titleDepth > 0) {
         // Text counts toward the title only inside a title element, with 20 passed as the limit.
         TextUtils.appendCollapsed(this.title, text, 20);
      }
   }
}
