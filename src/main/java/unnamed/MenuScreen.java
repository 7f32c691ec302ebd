/*
 * Builds a page screen's menu, both fixed browser commands and up to ten commands made from links
 * inside the div with id "menu". As a PageListener it tracks div and link nesting through start
 * tags, end tags and text, keeping three parallel vectors of resolved url, target and type per
 * link. onFinish then adds one command per link to the subclass's Displayable, plus optional Close
 * and spacer items. commandAction handles the fixed commands and maps a link command back to its
 * url by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Turns the links inside a div with id "menu" into screen commands.
 */
public abstract class MenuScreen implements CommandListener, PageListener
{
    public BrowserTab tab;
    public HttpResponse response;
    /**
     * Passed on to every link load started from this menu.
     */
    public boolean useCache = true;

    private Url refreshUrl;
    private int refreshDelay;
    /**
     * Number of open div elements inside the menu div; zero means outside the menu.
     */
    private int depth;
    /**
     * Nesting level of open links inside the menu; only the outermost one makes an entry.
     */
    private int inLink;
    /**
     * Label of the current outermost link, built from its text.
     */
    private StringBuffer linkText;
    /**
     * cmds, pages, targets and types share indexes: the command at i opens pages[i] with
     * targets[i] and types[i].
     */
    private Vector cmds;
    private Vector pages;
    private Vector targets;
    private Vector types;

    /**
     * Fixed commands use priorities 101 to 111, so link commands, which have priority 1, rank
     * ahead of them.
     */
    public static final Command backCommand     = new Command("Back",       Command.BACK,    101);
    public static final Command hideAllCommand  = new Command("Hide all",   Command.SCREEN,  102);
    public static final Command switchCommand   = new Command("Switch",     Command.SCREEN,  103);
    public static final Command refreshCommand  = new Command("Refresh",    Command.SCREEN,  104);
    public static final Command aboutCommand    = new Command("About",      Command.SCREEN,  105);
    public static final Command inviteCommand   = new Command("Invite a friend", Command.SCREEN,  107);
    public static final Command signInCommand   = new Command("Sign in as...", Command.SCREEN,  108);
    public static final Command closeExitCommand   = new Command("Close",      Command.EXIT,    109);
    public static final Command closeBackCommand   = new Command("Close",      Command.BACK,    109);
    public static final Command closeDefaultCommand   = new Command("Close",      Command.SCREEN,  109);
    public static final Command minimizeCommand   = new Command("Minimize",      Command.SCREEN,  110);
    public static final Command exitCommand     = new Command("Exit",       Command.EXIT,    111);
    /**
     * Chosen in the constructor; commandAction matches it by identity.
     */
    private Command closeCommand;

    /**
     * Labelled with a no-break space so it shows as a blank item, with priority 0 to rank first.
     */
    public static final Command spacerCommand   = new Command("\u00a0",      Command.SCREEN,  0);

    public MenuScreen(BrowserTab tab, HttpResponse response)
    {
        this.tab = tab;
        this.response = response;
        refreshUrl = null;
        refreshDelay = 0;
        depth = 0;
        inLink = 0;
        linkText = new StringBuffer();
        cmds = new Vector();
        pages = new Vector();
        targets = new Vector();
        types = new Vector();
        // Close defaults to a SCREEN command; without back history it becomes a BACK command when
        // the app property is "yes", else an EXIT command.
        closeCommand = closeDefaultCommand;
        if (!tab.hasBackHistory())
        {
            String closeNotBack = tab.getBrowser().getApp().getAppProperty("Norvofen-Close-Menu-Item-Is-Back");
            if (closeNotBack != null && closeNotBack.toLowerCase().compareTo("yes") == 0)
            {
                closeCommand = closeBackCommand;
            }
            else
            {
                closeCommand = closeExitCommand;
            }
        }
        if (tab.getUrl() != null && tab.getUrl().length() > 0)
        {
            // A new command keeps the chosen type and priority and adds the url to the label, e.g.
            // "Close mail"; the new instance is the one commandAction checks.
            closeCommand = new Command("Close " + tab.getUrl(), closeCommand.getCommandType(), closeCommand.getPriority());
        }
    }

    /**
     * Whether a blank spacer menu item may be added.
     */
    public abstract boolean allowsSpacer();

    /**
     * Read by updateBackAndRefresh. A non-null url takes precedence over delay.
     */
    public final void setRefresh(int delay, Url url)
    {
        refreshDelay = delay;
        refreshUrl = url;
    }

    public void setTitle(String title)
    {
        getDisplayable().setTitle(title);
    }
    
    public abstract Displayable getDisplayable();
    
    /**
     * The default document gets sign-in, exit and, when its app property is "yes", minimize; every
     * other tab gets hide-all instead. All tabs then get switch, refresh, about and invite.
     */
    public final void addMenuCommands()
    {
        Displayable screen = getDisplayable();
        if (tab == tab.getBrowser().getDefaultDocument())
        {
            screen.addCommand(signInCommand);
            screen.addCommand(exitCommand);
            String minimize = tab.getBrowser().getApp().getAppProperty("Norvofen-Minimize-Menu-Item");
            if (minimize != null && (minimize.toLowerCase().compareTo("yes") == 0))
            {
                screen.addCommand(minimizeCommand);
            }
        }
        else
        {
            screen.addCommand(hideAllCommand);
        }
        screen.addCommand(switchCommand);
        screen.addCommand(refreshCommand);
        screen.addCommand(aboutCommand);
        screen.addCommand(inviteCommand);
    }

    public void commandAction(Command cmd, Displayable d)
    {
        if (cmd == hideAllCommand)
        {
            tab.getBrowser().getDefaultDocument().show();
        }
        else if (cmd == switchCommand)
        {
            // The switch menu returns to this screen when it closes.
            new SwitchMenu(tab.getBrowser()).show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
        }
        else if (cmd == refreshCommand)
        {
            // The shared PageLoader is cleared before the tab reloads.
            PageLoader.getInstance().clear();
            tab.reload();
        }
        else if (cmd == inviteCommand)
        {
            tab.getBrowser().getDocument("Share norvofen").load(tab.getBrowser().getApp().getTellFriendUrl());
            tab.getBrowser().getDocument("Share norvofen").show();
        }
        else if (cmd == signInCommand)
        {
            // Sign-in is a two-step confirmation: the warning dialog's Yes shows this second
            // dialog, and only its Yes returns the app to its start. Each dialog restores this
            // screen before running its action.
            final ConfirmDialog confirm = new ConfirmDialog(1, null, "Really sign out?", "Really sign out of skylark?", new Runnable()
            {
                public void run()
                {
                    tab.getBrowser().getApp().returnToStart();
                }
            });
            ConfirmDialog confirmSignOut = new ConfirmDialog(1,
                    null, "Sign out?", "Sign out of skylark and sign in as a new user?\n\n" +
                    "WARNING: Your username and password are needed to sign in again. " +
                    "If you forget your username or password " +
                    "and have not supplied us with a mobile phone number or email address, " +
                    "we have no way of contacting you. " +
                    "Sign out now?",
                    new Runnable()
                    {
                        public void run()
                        {
                            confirm.show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
                        }
                    });
            confirmSignOut.show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
        }
        else if (cmd == minimizeCommand)
        {
            // Passing null to setCurrent asks the device to move the application to the
            // background.
            tab.getBrowser().getApp().getDisplay().setCurrent(null);
        }
        else if (cmd == aboutCommand)
        {
            String version = tab.getBrowser().getApp().getAppProperty("MIDlet-Version");
            if (version == null)
            {
                // Used when the application descriptor gives no version.
                version = "2.0.0";
            }
            String fullVersion = tab.getBrowser().getApp().getFullVersion();
            String msg = "skylark (TM)\nVersion (short): " + version + "\n\n" +
                "For help, visit one of the following sites:\n" +
                "On a phone: get.skylark.example\n" +
                "On a PC: skylark.example.\n\n" +
                "Copyright (c) 2002-2006 Skylark Pty Ltd\n\n" +
                "International patents pending.\n\n" +
                "View terms and conditions, license and privacy info at:\n" +
                "http://www.skylark.example\n\n" +
                "Version (full):" + fullVersion;
            // Answer type 0 gives a single Done button, and the null action means closing the
            // dialog does nothing else.
            new ConfirmDialog(0, null, "About skylark", msg, null).show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
        }
        else if (cmd == backCommand)
        {
            tab.back();
        }
        else if (cmd == exitCommand)
        {
            new ConfirmDialog(1, null, "Exit?", "Exit skylark?\n\nThis will close all windows.", new Runnable()
            {
                public void run()
                {
                    tab.getBrowser().getApp().exit();
                }
            }).show(tab.getBrowser().getApp().getDisplay(), getDisplayable());
        }
        else if (cmd == closeCommand)
        {
            new ClosingThread(tab.getBrowser().getApp(), tab).showAndStart(tab.getBrowser().getApp().getDisplay());
        }
        else
        {
            // A link command is found by its index in cmds, which is the index of its url, target
            // and type.
            int i = cmds.indexOf(cmd);
            if (i != -1)
            {
                Url page = (Url) pages.elementAt(i);
                String target = (String) targets.elementAt(i);
                String type = (String) types.elementAt(i);
                // An entry whose href could not be resolved holds a null url, so its command does
                // nothing when chosen.
                if (page != null)
                {
                    // A non-empty target loads the url into the named browser document and shows
                    // it; otherwise this tab loads it.
                    if (target != null && target.length() > 0)
                    {
                        tab.getBrowser().getDocument(target).loadUrl(page, type, false, useCache);
                        tab.getBrowser().getDocument(target).show();
                    }
                    else
                    {
                        tab.loadUrl(page, type, false, useCache);
                    }
                }
            }
            else
            {
                // Other commands, such as Stop, belong to the tab.
                tab.commandAction(cmd, d);
            }
        }
    }

    /**
     * Back appears only while the tab has history. A refresh url is loaded after refreshDelay;
     * with no url a positive delay reloads the tab, e.g. setRefresh(5, null) reloads after 5, and
     * setRefresh(0, null) schedules nothing.
     */
    public void updateBackAndRefresh()
    {
        if (!tab.hasBackHistory())
        {
            getDisplayable().removeCommand(backCommand);
        }
        else
        {
            getDisplayable().addCommand(backCommand);
        }
        if (refreshUrl != null)
        {
            tab.loadAfterDelay(refreshUrl, refreshDelay);
        }
        else if (refreshDelay > 0)
        {
            tab.reloadAfter(refreshDelay);
        }
    }

    public void onHide()
    {
    }

    /**
     * True while parsing is inside the menu div.
     */
    public boolean isInMenu()
    {
        return depth > 0;
    }

    public void onStart() 
    {
    }

    public void onFinish()
    {
        // The default document never gets a Close command.
        if (tab != tab.getBrowser().getDefaultDocument())
        {
            getDisplayable().addCommand(closeCommand);
        }
        for (int i = 0; i < cmds.size(); i++)
        {
            getDisplayable().addCommand((Command) cmds.elementAt(i));
        }
        // The label buffer is released; each command already holds its own label.
        linkText = null;
        // Adds a blank item when there is no menu item or the first one is wider than the spacer text
        String dummyItem = tab.getBrowser().getApp().getAppProperty("Norvofen-Dummy-Menu-Item");
        if (dummyItem != null && allowsSpacer() && dummyItem.toLowerCase().compareTo("yes") == 0)
        {
            String longest = null;
            if (cmds.size() > 0)
            {
                longest = ((Command) cmds.elementAt(0)).getLabel();
            }
            String spacer = tab.getBrowser().getApp().getAppProperty("Norvofen-Dummy-Menu-Spacer");
            // With no link commands a spacer is always added.
            if (longest == null)
            {
                getDisplayable().addCommand(spacerCommand);
            }
            else if (longest != null && spacer != null &&
                Font.getDefaultFont().stringWidth(longest) > Font.getDefaultFont().stringWidth(spacer))
            {
                getDisplayable().addCommand(spacerCommand);
            }
        }
    }

    public void onStartTag(String type, AttributeReader ar)
    {
        // depth rises for a div whose id is exactly "menu", and for every div inside it, so each
        // closing div is matched.
        if (type.compareTo("div") == 0 && (depth > 0 || ar.getAttribute("id").compareTo("menu") == 0))
        {
            depth++;
        }
        else if (type.compareTo("a") == 0 && depth > 0 && inLink++ == 0 && pages.size() < 10)
        {
            try
            {
                linkText.setLength(0);
                // The href is resolved against the response url, so relative links become
                // absolute.
                Url page = Url.resolve(response.getUrl(), new Url(ar.getAttribute("href")));
                pages.addElement(page);
                targets.addElement(ar.getAttribute("target"));
                types.addElement(ar.getAttribute("type"));
            }
            catch (InvalidUrlException fe)
            {
                // Null entries keep the vectors aligned so the command made at this link's close
                // still lines up.
                pages.addElement(null);
                targets.addElement(null);
                types.addElement(null);
            }
        }
    }

    public void onEndTag(String type)
    {
        if (type.compareTo("div") == 0)
        {
            // Closing divs outside the menu leave depth at zero.
            if (depth > 0)
            {
                depth--;
            }
        }
        else if (type.compareTo("a") == 0 && depth > 0 && inLink > 0)
        {
            inLink--;
            // The outermost link's close makes the command of the entry its open added, so at most
            // 10 link commands appear, one for each entry.
            if (inLink == 0 && cmds.size() < pages.size())
            {
                cmds.addElement(new Command(linkText.toString(), Command.SCREEN, 1));
            }
        }
    }

    public void onText(String text)
    {
        // Only text inside a link within the menu goes into the label, including text of nested
        // links; 50 is passed as the limit.
        if (depth > 0 && inLink > 0)
        {
            TextUtils.appendCollapsed(linkText, text, 50);
        }
    }

    public void onUnseenMessages()
    {
    }

    public void setUseCache(boolean useCache)
    {
        this.useCache = useCache;
    }
}
