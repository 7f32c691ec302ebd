package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;
import static unnamed.SessionTest.tabs;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norvofen.ui.Application;

/** Page meta tags, tabs, menu commands and network errors. */
public class MenuTest {

    @Test
    public void refreshRedirectAndHistoryMetaTags() throws Exception {
        newUser();
        choose("Page meta tags");
        awaitTitle("Page meta tags");
        // The assertions expect one step back to land on the meta page again and two steps to
        // reach the home page.
        choose("Go back 1 page");
        awaitTitle("Page meta tags");
        choose("Go back 2 pages");
        awaitTitle("Hi ");
        choose("Page meta tags");
        awaitTitle("Page meta tags");
        choose("Clear history");
        awaitTitle("History cleared");
        // Clearing history takes away the Back command, so the test goes home through Home
        // instead.
        assertNull(findCommand(current(), "Back"));
        command("Home");
        choose("Page meta tags");
        awaitTitle("Page meta tags");
        choose("Redirect in 3 s");
        awaitTitle("Redirect");
        // The redirect page shows first, and after its delay About replaces it with no key press.
        awaitTitle("About");
    }

    @Test
    public void cacheMetaTagsDropAndSkipTheCachedCopy() throws Exception {
        String user = newUser();
        choose("Page meta tags");
        awaitTitle("Page meta tags");
        choose("A cached page");
        awaitText("sent this page 1 time(s)");
        command("Back");
        choose("A cached page");
        awaitText("sent this page 1 time(s)");
        // Drop it and Skip cache each force the next visit to fetch again, so the count rises to 2
        // and then to 3.
        command("Drop it");
        awaitTitle("Cache drop");
        command("Cached page");
        awaitText("sent this page 2 time(s)");
        command("Skip cache");
        awaitTitle("No cache");
        command("Cached page");
        awaitText("sent this page 3 time(s)");
        waitUntil("three requests logged", () -> logLines(user + " http://user.waveline.example/meta/cached/ 200").size() == 3);
    }

    @Test
    public void unseenMessagesAddTheMailEntry() throws Exception {
        newUser();
        command("Write");
        awaitTitle("Message to ");
        ((javax.microedition.lcdui.TextBox) current()).setString("note to self");
        command("Send");
        awaitTitle("Sent");
        command("Home");
        // A message sent to oneself stays unseen, and that adds the mail entry to the home list.
        choose("[You have mail!]");
        ImageItem inbox = await(ImageItem.class, l -> "Messages".equals(l.getTitle()) && l.size() > 0);
        assertTrue(inbox.getItemText(0).contains("note to self"));
        assertEquals("Messages", tabs().getActiveDocument().getUrl());
    }

    @Test
    public void tabsReloadSwitchHideCloseAndCloseThemselves() throws Exception {
        String user = newUser();
        choose("Tabs");
        awaitTitle("Tabs");
        choose("Open the Clock tab");
        awaitTitle("Clock");
        BrowserTab clock = tabs().getActiveDocument();
        command("Hide all");
        awaitTitle("Tabs");
        command("Switch");
        choose("Clock");
        final Displayable ticking = awaitTitle("Clock");
        // Switching back must return the same tab object, not a newly loaded one.
        assertTrue(tabs().getActiveDocument() == clock);
        command("Hide all");
        awaitTitle("Tabs");
        // The request count is taken before the reload, so the reload shows up as a rise in it.
        int before = logLines(user + " http://user.waveline.example/meta/clock/ ").size();
        command("Home");
        choose("Page meta tags");
        choose("Reload the Clock tab");
        awaitTitle("Reload");
        waitUntil("the Clock tab to reload", () -> logLines(user + " http://user.waveline.example/meta/clock/ ").size() > before);
        command("Switch");
        choose("Clock");
        // The reloaded page is a new screen; closing starts once it shows, so it can't cover the progress.
        await(Displayable.class, d -> d != ticking && d.getTitle() != null && d.getTitle().startsWith("Clock"));
        command("Close Clock");
        // While the tab closes, the screen is a form whose first item is a gauge.
        waitUntil("the closing progress", () -> current() instanceof FormScreen && ((FormScreen) current()).scrollPane.get(0) instanceof GaugeItem);
        waitUntil("the tab to close", () -> tabs().getDocuments().length == 1);
        command("Home");
        choose("Tabs");
        choose("A tab that closes itself");
        awaitTitle("Temp");
        // The Temp page closes its own tab, after which findDocument returns null.
        waitUntil("the Temp tab to close itself", () -> tabs().findDocument("Temp", false) == null);
    }

    @Test
    public void menuCommandsAboutInviteMinimizeSignOutAndExit() throws Exception {
        // These properties turn on the Minimize command and give About its version, which it joins
        // as 3.1.0.20991231.
        newUser("Norvofen-Minimize-Menu-Item: yes", "MIDlet-Version: 3.1.0", "Norvofen-Build-Date: 20991231");
        command("About");
        awaitText("Version (full):3.1.0.20991231");
        command("Done");
        command("Invite a friend");
        awaitTitle("Your friend's email");
        assertEquals("Share norvofen", tabs().getActiveDocument().getUrl());
        ((javax.microedition.lcdui.TextBox) current()).setString("friend@example.org");
        command("Send invitation");
        awaitText("friend@example.org");
        command("Hide all");
        final Displayable shown = awaitTitle("Hi ");
        // The home page's 200 lines are counted first, so the refresh shows as a new line.
        int homes = logLines("http://user.waveline.example/ 200").size();
        command("Refresh");
        // Each load builds a new screen; the next commands wait until it shows, so it can't cover the dialogs.
        await(Displayable.class, d -> d != shown && d.getTitle() != null && d.getTitle().startsWith("Hi "));
        waitUntil("the home page again", () -> logLines("http://user.waveline.example/ 200").size() > homes);
        command("Minimize");
        command("Sign in as...");
        awaitTitle("Sign out?");
        command("Yes");
        awaitTitle("Really sign out?");
        command("Yes");
        await(ChoiceList.class, l -> "Sign in as:".equals(l.getTitle()));
        // Signing out leaves the stored user as the empty string.
        assertEquals("", new SettingsStore().getUser());
        newUser();
        // The running MIDlet is kept so the last wait can see it replaced after Exit.
        final Application exited = app();
        command("Exit");
        awaitTitle("Exit?");
        command("Yes");
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != exited);
    }

    @Test
    public void networkErrorsOfferRetryThenNotice() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // every proxied connection is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        start();
        remember("newusersignup", "newusersignup");
        proxy(closed);
        try {
            awaitText("Unable to sign in because your phone's data signal may be weak");
            stub();
            command("Yes");
            awaitTitle("Hi newusersignup");
            proxy(closed);
            command("Refresh");
            // A failure after sign-in gives a notice rather than the retry dialog.
            awaitText("Please try again soon.");
            command("Done");
            stub();
            choose("Tabs");
            awaitTitle("Tabs");
            // Without a head the server sends nothing, so the Clock tab never loads and is closed
            // once it is hidden.
            proxy(silentServer(500, false));
            choose("Open the Clock tab");
            command("Hide all");
            awaitTitle("Tabs");
            waitUntil("the unloaded tab to close", () -> tabs().findDocument("Clock", false) == null);
        } finally {
            stub();
        }
    }

    @Test
    public void applicationPropertiesTakeEffect() throws Exception {
        String user = newUser("Norvofen-Use-Compression: false", "Norvofen-Download-Request-Id: dl42",
                "Norvofen-List-Icon-Size: 16x16", "Norvofen-Close-Menu-Item-Is-Back: yes",
                "Norvofen-Dummy-Menu-Item: yes", "Norvofen-Dummy-Menu-Spacer: x", "Norvofen-Select-Menu-Item: yes");
        // With compression off and a request id set, the home URL carries
        // download_request_id=dl42.
        waitUntil("an uncompressed home page", () -> stubLog().contains(user + " http://user.waveline.example/?download_request_id=dl42 200  (signed in)"));
        waitUntil("16x16 icons", () -> stubLog().contains("icons/16x16/png/mail.png"));
        Displayable home = current();
        assertNotNull(findCommand(home, "Select"));
        choose("Tabs");
        choose("Open the Clock tab");
        awaitTitle("Clock");
        // The dummy menu item appears as a command whose label is a single no-break space.
        assertNotNull(findCommand(current(), "\u00a0"));
        Command close = findCommand(current(), "Close Clock");
        // With Close-Menu-Item-Is-Back set, the tab's close command has the BACK type.
        assertEquals(Command.BACK, close.getCommandType());
    }
}
