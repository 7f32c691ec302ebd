package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

// Base for page views: handles the menu commands and collects the links inside <div id="menu">.
public abstract class PageMenu implements CommandListener, PageListener {
  public PageSession session;
  
  // State for menu navigation and rendering.
  private Url pendingLink;
  private int pendingDelay;
  private int menuDepth;
  private int linkDepth;
  private StringBuffer linkText;
  private Vector menuCommands;
  private Vector linkUrls;
  private Vector linkTargets;
  private Vector linkTypes;
  
  // Various menu commands.
  public static final Command backCommand = new Command("Back", Command.BACK, 101);
  public static final Command closeAllCommand = new Command("Hide all", Command.SCREEN, 102);
  public static final Command switchCommand = new Command("Switch", Command.SCREEN, 103);
  public static final Command aboutCommand = new Command("About", Command.SCREEN, 105);
  public static final Command shareCommand = new Command("Tell a friend", Command.SCREEN, 107);
  public static final Command signInCommand = new Command("Sign in as...", Command.SCREEN, 108);
  public static final Command closeCommand = new Command("Close", Command.EXIT, 109);
  public static final Command closeBackCommand = new Command("Close", Command.BACK, 109);
  public static final Command closeDefaultCommand = new Command("Close", Command.SCREEN, 109);
  public static final Command minimizeCommand = new Command("Minimize", Command.SCREEN, 110);
  public static final Command exitCommand = new Command("Exit", Command.EXIT, 111);
  
  private Command closeMenuItem;
  
  public PageMenu(PageSession session) {
    this.session = session;
    pendingLink = null;
    pendingDelay = 0;
    menuDepth = 0;
    linkDepth = 0;
    linkText = new StringBuffer();
    menuCommands = new Vector();
    linkUrls = new Vector();
    linkTargets = new Vector();
    linkTypes = new Vector();
    
    // We use a special "back" command for close if the app property asks for it.
    closeMenuItem = closeDefaultCommand;
    
    if (!session.navigator.canGoBack()) {
      String closeAsBack = session.host.application.getAppProperty("Norvofen-Close-Menu-Item-Is-Back");
      
      if (closeAsBack != null && closeAsBack.toLowerCase().compareTo("yes") == 0)
        closeMenuItem = closeBackCommand;
      else
        closeMenuItem = closeCommand;
    }
    
    // Tweak the close item's name if possible.
    if (session.title != null && session.title.length() > 0)
      closeMenuItem = new Command("Close " + session.title, closeMenuItem.getCommandType(), closeMenuItem.getPriority());
  }
  
  // Sets the URL and delay to navigate with on the next updateBackCommand().
  public final void setPendingNavigation(int delay, Url link) {
    pendingDelay = delay;
    pendingLink = link;
  }
  
  // Sets the screen title.
  public abstract void setTitle(String title);
  
  // Returns our canvas.
  public abstract Displayable getDisplayable();
  
  // Returns true if the dummy spacer menu item may be added.
  public abstract boolean isSpacerAllowed();
  
  // Called to add the special menu buttons.
  public final void addMenuCommands() {
    Displayable canvas;
    
    canvas = getDisplayable();
    
    if (session == session.host.homeTab) {
      canvas.addCommand(signInCommand);
      canvas.addCommand(exitCommand);
      
      String minimizeItem = session.host.application.getAppProperty("Norvofen-Minimize-Menu-Item");
      
      if (minimizeItem != null && minimizeItem.toLowerCase().compareTo("yes") == 0)
        canvas.addCommand(minimizeCommand);
    } else {
      canvas.addCommand(closeAllCommand);
    }
    
    canvas.addCommand(switchCommand);
    canvas.addCommand(aboutCommand);
    canvas.addCommand(shareCommand);
  }
  
  // Called when the user selects a menu item.
  public void commandAction(Command command, Displayable canvas) {
    if (command == closeAllCommand) {
      // Return to the home tab.
      session.host.homeTab.activate();
    } else if (command == switchCommand) {
      // Show the menu of inactive tabs.
      new SwitchMenu(session.host).show(session.host.application.getDisplay(), getDisplayable());
    } else if (command == shareCommand) {
      // Show the share page in a temporary tab.
      session.host.getTab("Share norvofen").load(session.host.application.getFriendUrl());
      session.host.getTab("Share norvofen").activate();
    } else if (command == signInCommand) {
      // Switch to another user.
      new AlertForm(1, null, "Sign out?",
        "Sign out of chatterbox and sign in as a new user?\n\nWARNING: Your username and password are needed to sign in again. Sign out now?",
        
          new Runnable() {
            public final void run() {
              session.host.application.logout();
            }
          }
      ).show(session.host.application.getDisplay(), getDisplayable());
    } else if (command == minimizeCommand) {
      // Minimize the window.
      session.host.application.getDisplay().setCurrent(null);
    } else if (command == aboutCommand) {
      // Show app info.
      new AlertForm(0, null, "About chatterbox",
        TextUtil.readResource("/pages/about.txt"),
        
          null
      ).show(session.host.application.getDisplay(), getDisplayable());
    } else if (command == backCommand) {
      // Go back in history.
      session.navigator.goBack();
    } else if (command == exitCommand) {
      // Shut down and exit.
      new AlertForm(1, null, "Exit?",
        "Exit chatterbox?\n\nThis will close all windows.",
        
          new Runnable() {
            public final void run() {
              session.host.application.quit();
            }
          }
      ).show(session.host.application.getDisplay(), getDisplayable());
    } else if (command == closeMenuItem) {
      // Handle the close command.
      new LinkAction(session.host.application, session).show(session.host.application.getDisplay());
    } else {
      // If this is one of the menu commands we added, follow the associated link.
      int index;
      
      index = menuCommands.indexOf(command);
      
      if (index != -1) {
        Url link;
        
        link = (Url)linkUrls.elementAt(index);
        
        String target = (String)linkTargets.elementAt(index);
        
        String type = (String)linkTypes.elementAt(index);
        
        if (link != null) {
          if (target != null && target.length() > 0) {
            // Forward the user to a new tab.
            session.host.getTab(target).load(link, type);
            session.host.getTab(target).activate();
          } else {
            // Just follow the link.
            session.load(link, type);
          }
        }
      }
    }
  }
  
  // Adds or removes the "Back" command as necessary, and then calls back into PageNavigator.
  public final void updateBackCommand() {
    // Add or remove the "Back" button as necessary.
    if (session.navigator.canGoBack())
      getDisplayable().addCommand(backCommand);
    else
      getDisplayable().removeCommand(backCommand);
    
    if (pendingLink != null)
      session.navigator.navigate(pendingLink, pendingDelay);
    else if (pendingDelay > 0)
      session.navigator.scheduleReload(pendingDelay);
  }
  
  // Called on a new page's menu with the menu of the page it replaces.
  public void onChildAdded(PageMenu child) {
  }
  
  // Returns true if we're currently in a <div id="menu"> tag.
  public final boolean isInMenu() {
    if (menuDepth > 0)
      return true;
    
    return false;
  }
  
  // Called after the last tag to perform any cleanup.
  public void onDocumentEnd() {
    if (session != session.host.homeTab)
      getDisplayable().addCommand(closeMenuItem);
    
    for (int i = 0; i < menuCommands.size(); i++)
      getDisplayable().addCommand((Command)menuCommands.elementAt(i));
    
    linkText = null;
    
    // Add a spacer if there is no menu item or the first one is wider than a custom-defined size.
    String dummyItem = session.host.application.getAppProperty("Norvofen-Dummy-Menu-Item");
    
    if (dummyItem == null || !isSpacerAllowed() || dummyItem.toLowerCase().compareTo("yes") != 0)
      return;
    
    String first = null, spacer;
    
    if (menuCommands.size() > 0)
      first = ((Command)menuCommands.elementAt(0)).getLabel();
    
    spacer = session.host.application.getAppProperty("Norvofen-Dummy-Menu-Spacer");
    
    if (first == null) {
      // No menu items, so add the spacer.
      getDisplayable().addCommand(spacerCommand);
    } else if (first != null && spacer != null) {
      // Check string lengths.
      if (Font.getDefaultFont().stringWidth(first) > Font.getDefaultFont().stringWidth(spacer))
        getDisplayable().addCommand(spacerCommand);
    }
  }
  
  // Called for each start tag.
  public void onStartTag(String tag, TagAttributes tagAttributes) {
    if (tag.compareTo("div") == 0 && (menuDepth > 0 || tagAttributes.getAttribute("id").compareTo("menu") == 0)) {
      // Track nesting inside a <div id="menu">...</div> tag, counting the divs inside it too.
      menuDepth++;
    } else if (tag.compareTo("a") == 0 && menuDepth > 0) {
      // Get a link if there is one.
      if (linkDepth++ == 0 && linkUrls.size() < 10) {
        try {
          Url baseUrl, linkUrl;
          
          linkText.setLength(0);
          
          baseUrl = session.navigator.currentPage.url;
          
          linkUrl = new Url(tagAttributes.getAttribute("href"));
          
          linkUrls.addElement(Url.resolve(baseUrl, linkUrl));
          linkTargets.addElement(tagAttributes.getAttribute("target"));
          linkTypes.addElement(tagAttributes.getAttribute("type"));
        } catch (InvalidUrlException e) {
          linkUrls.addElement(null);
          linkTargets.addElement(null);
          linkTypes.addElement(null);
        }
      }
    }
  }
  
  // Called for each end tag.
  public void onEndTag(String tag) {
    if (tag.compareTo("div") == 0) {
      if (menuDepth > 0)
        menuDepth--;
    } else if (tag.compareTo("a") == 0 && menuDepth > 0 && linkDepth > 0) {
      // Compile a text label for the menu item now.
      linkDepth--;
      
      // Only the outermost link's end makes a command, one for each stored link.
      if (linkDepth == 0 && menuCommands.size() < linkUrls.size())
        menuCommands.addElement(new Command(linkText.toString(), Command.SCREEN, 1));
    }
  }
  
  // Called as text is printed.
  public void onText(String data) {
    if (menuDepth > 0 && linkDepth > 0)
      TextUtil.appendCollapsed(linkText, data, 50);
  }
  
  // A menu item with a blank label, used as a spacer.
  public static final Command spacerCommand = new Command("\u00a0", Command.SCREEN, 0);
}
