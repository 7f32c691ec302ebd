package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

// Presents a PageNavigator as MIDP UI.
public final class PageSession implements CommandListener {
  public TabManager host;
  public String title;
  
  private Display display;
  public PageNavigator navigator;
  
  // Menu object.
  private PageMenu menu;
  
  // Stuff for the loading screen.
  private Form form;
  private Gauge gauge;
  private boolean finished;
  
  private static final Command stopCommand = new Command("Stop", Command.STOP, 0);
  
  public PageSession(TabManager host, String title) {
    SettingsStore store;
    
    this.host = host;
    this.title = title;
    
    display = Display.getDisplay(host.application);
    
    store = new SettingsStore();
    this.navigator = new PageNavigator(this, host.application.userAgent, store.getUser(), store.getPassword());
    store.close();
    
    form = null;
    gauge = null;
    menu = null;
    finished = false;
  }
  
  // Closes this window.
  public final void close() {
    host.closeTab(this);
  }
  
  // Makes this window the selected one.
  public final void activate() {
    host.selectTab(this);
  }
  
  // Loads and displays a URL inside this window.
  public final void load(Url url) {
    load(url, null);
  }
  
  // Loads and displays a URL inside this window, given a cached Content-Type for that URL.
  public final void load(Url url, String contentType) {
    ensureMenu();
    
    if (contentType == null || contentType.length() == 0 || contentType.indexOf("image/png") == 0 || contentType.indexOf("image/jpeg") == 0
      || contentType.indexOf("text/html") == 0 || contentType.indexOf("application/xhtml+xml") == 0)
      navigator.navigate(url);
    else
      navigator.navigate(new Url("about:unsupported"));
  }
  
  // Goes to the menu.
  public final void showMenu() {
    ensureMenu();
    display.setCurrent(menu.getDisplayable());
  }
  
  // Stops loading the current page.
  public final void cancelLoad() {
    navigator.shutdown();
  }
  
  // Called when the user presses a command button.
  public final void commandAction(Command command, Displayable displayable) {
    if (command == stopCommand) {
      navigator.cancelPending();
      
      if (!finished)
        close();
      else
        {ensureMenu(); show(menu.getDisplayable());}
    }
  }
  
  // Called by PageNavigator to force the display to update.
  public final void setFinished(boolean finished) {
    ensureMenu();
    
    // Show an empty progress bar if not finished.
    if (!finished)
      showProgress(0);
  }
  
  // Called by PageNavigator to update the progress bar.
  public final void showProgress(int value) {
    if (gauge == null) {
      String text;
      
      text = "Downloading...";
      
      if (navigator.currentPage.url.url.compareTo("about:blank") == 0) {
        if (this == host.homeTab) {
          SettingsStore store;
          
          store = new SettingsStore();
          text = "Signing in as " + store.getUser() + "...";
          store.close();
        } else {
          text = "Loading...";
        }
      }
      
      form = new Form(title);
      form.addCommand(stopCommand);
      form.setCommandListener(this);
      
      gauge = new Gauge(text, false, 100, 0);
      form.append(gauge);
    }
    
    gauge.setValue(value);
    
    show(form);
  }
  
  // Called by PageNavigator to set the internal "download finished" flag.
  public final void markFinished() {
    finished = true;
  }
  
  // Called by PageNavigator when a network error occurs.
  public final void showLoadError() {
    restoreMenu();
    
    if (!finished) {
      // Nothing was shown yet, so close this window, after the error if it is the current one.
      if (host.currentTab == this)
        new AlertForm(
          0, AlertType.ERROR, "Error",
          (host.homeTab == this) ?
            "Unable to sign in because your phone's data signal may be weak or because your phone is not set up for internet access. Please try again later or use your phone's web browser to visit get.chatterbox.example or a computer to visit www.chatterbox.example/help" :
            "Your phone's data signal may be weak or out of range. Please try again soon.",
          
          new Runnable() {
            public final void run() {
              close();
            }
          }
        ).show(display, menu.getDisplayable());
      else
        close();
    } else {
      if (host.currentTab == this)
        new AlertForm(
          0, AlertType.ERROR, "Error",
          "Your phone's data signal may be weak or out of range. Please try again soon.",
          
          null
        ).show(display, menu.getDisplayable());
    }
  }
  
  // Signs out with the given message.
  public final void logoutWithError(String text) {
    host.application.logoutWithError(text);
  }
  
  // Stores the menu with the current page.
  public final void saveMenu() {
    navigator.currentPage.headers.put("View", menu);
  }
  
  // Called by PageNavigator after a new page is loaded.
  public final void restoreMenu() {
    PageMenu oldMenu;
    
    oldMenu = menu;
    menu = (PageMenu)navigator.currentPage.headers.get("View");
    
    if (menu == null) {
      // No menu stored with this page yet.
      PageRenderer renderer;
      
      renderer = new PageRenderer(this);
      menu = renderer.createHandler();
      menu.updateBackCommand();
      show(menu.getDisplayable());
    } else if (navigator.navigated) {
      // Reuse the stored menu.
      menu.updateBackCommand();
      show(menu.getDisplayable());
      
      if (navigator.currentPage.response.isValid())
        navigator.reload();
    } else {
      // This is a totally new page.
      PageRenderer renderer;
      
      renderer = new PageRenderer(this);
      menu = renderer.createHandler();
      menu.onChildAdded(oldMenu);
      menu.updateBackCommand();
      show(menu.getDisplayable());
    }
    
    form = null;
    gauge = null;
  }
  
  // Makes sure we have a menu.
  private final void ensureMenu() {
    if (menu == null) {
      PageRenderer renderer;
      
      renderer = new PageRenderer(this);
      menu = renderer.createHandler();
      menu.updateBackCommand();
    }
  }
  
  // Shows a displayable, assuming we're on the active tab.
  private final void show(Displayable displayable) {
    if (host.currentTab == this)
      display.setCurrent(displayable);
  }
}
