/*
 * Drives a signed-in session through the static helpers of Phone and checks the screens it
 * reaches: sign-in progress with Stop, text, list, form, image and multimedia pages, and tab and
 * history handling. Each test starts with newUser() or start(), picks commands and entries by
 * their visible label, and then waits on the type and title of the resulting Displayable. Some
 * checks read private state by reflection through tabs(), field() and offset(). Renaming the
 * fields session, pageView, links, offsetX or offsetY therefore breaks these tests at run time
 * rather than at compile time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.norvofen.ui.Application;

/** The session's pages, their kinds, links and images. */
public class SessionTest {

    @Test
    public void sessionShowsSignInProgressAndStops() throws Exception {
        // start() returns the Application, which is kept so that the wait below can compare it by
        // identity with the MIDlet that MIDletBridge reports as current.
        final Application first = start();
        remember("newusersignup", "newusersignup");
        proxy(silentServer(3000, false));
        try {
            // The first load: the blank page shows its progress and Stop, which closes the first tab.
            Displayable blank = awaitTitle("Signing in newusersignup: 0%");
            assertNotNull(findCommand(blank, "Stop"));
            command("Stop");
            waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first);
        } finally {
            // stub() sits in finally, so it runs even when a wait or an assertion in the try
            // fails.
            stub();
        }
        // The home list is captured here so that the identity check after Stop can prove that the
        // session returned to this same object.
        String user = newUser();
        ImageItem home = (ImageItem) current();
        proxy(silentServer(3000, true));
        try {
            command("Refresh");
            awaitTitle("Signing in " + user + ": 0%");
            command("Stop");
            awaitTitle("Stopping...");
            assertTrue(current() == home);
            assertNull(findCommand(home, "Stop"));
        } finally {
            stub();
        }
    }

    @Test
    public void textPagesFollowTheirStylesheet() throws Exception {
        newUser();
        choose("Page kinds");
        awaitTitle("Page kinds");
        choose("Default text");
        FormScreen plain = await(FormScreen.class, f -> "Default text".equals(f.getTitle()));
        assertTrue(text(plain).contains("The default style"));
        command("Back");
        ImageItem kinds = await(ImageItem.class, l -> "Page kinds".equals(l.getTitle()));
        // The test treats the links Vector of the active pageView as indexed like the list
        // entries. A null in the slot of the link-less entry shows that it did not take over the
        // link of the entry before it.
        assertNull("an entry without a link has none of the entry before it",
                ((java.util.Vector<?>) field(field(tabs().getActiveDocument(), "pageView"), "links")).elementAt(indexOf(kinds, "Text without a link")));
        choose("Untitled page");
        awaitText("A page without a title.");
        command("Back");
        choose("Text with headings");
        FormScreen headings = await(FormScreen.class, f -> "Headings".equals(f.getTitle()));
        assertTrue(text(headings).contains("Third level"));
        assertTrue(text(headings).contains("A paragraph of ordinary text."));
        command("Back");
        choose("Unsupported content type");
        awaitText("This page can't be shown on your phone.");
    }

    @Test
    public void textFormSubmitsItsFieldsAndResets() throws Exception {
        String user = newUser();
        command("Write");
        TextBox form = await(TextBox.class, t -> ("Message to " + user + ":").equals(t.getTitle()));
        form.setString("draft");
        command("Clear");
        // The wait accepts any TextBox whose string is empty, not only form.
        await(TextBox.class, t -> t.getString().isEmpty());
        form.setString("hello me");
        command("Send");
        awaitTitle("Sent");
        // Only the fragments around the nonce are matched, because its value is not known to the
        // test.
        waitUntil("the message logged", () -> stubLog().contains("new_message/write/send?to=" + user + "&nonce=")
                && stubLog().contains("&text=hello+me"));
    }

    @Test
    public void listsShowIconsBackgroundAndDetail() throws Exception {
        String user = newUser("Norvofen-Select-Menu-Item: yes");
        ImageItem home = (ImageItem) current();
        // The condition gives null until stubLog holds all three image paths, and gives home.image
        // after that.
        waitUntil("list icons", () -> stubLog().contains("icons/13x13/png/mail.png") && stubLog().contains("/img/star.png")
                && stubLog().contains("/img/sky.png") ? home.image : null);
        choose("People (");
        ImageItem people = await(ImageItem.class, l -> "People".equals(l.getTitle()));
        assertNotNull(findCommand(people, "View detail"));
        people.setSelectedIndex(indexOf(people, user + " (you)"), true);
        command("View detail");
        await(FormScreen.class, f -> (user + " (you)").equals(f.getTitle()) && text(f).contains("Messages received: 0"));
        // An icon that is no image leaves the icons after it loading.
        int sounds = logLines("icons/13x13/png/sound.png").size();
        command("Done");
        command("Home");
        choose("Page kinds");
        waitUntil("the icons after a broken one", () -> logLines("icons/13x13/png/sound.png").size() > sounds);
    }

    @Test
    public void imagesScrollAndMultimediaShowsItsImage() throws Exception {
        newUser();
        choose("Page kinds");
        awaitTitle("Page kinds");
        choose("Image (PNG)");
        ImageCanvas image = await(ImageCanvas.class, c -> c.image != null);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        // After one RIGHT and one DOWN press, the test polls until offsetX and offsetY each read
        // exactly 20.
        waitUntil("the image to scroll", () -> offset(image, "offsetX") == 20 && offset(image, "offsetY") == 20);
        command("Back");
        choose("Image and sound");
        await(ImageCanvas.class, c -> c != image && c.image != null);
    }

    @Test
    public void menuLinksOpenNamedTabsAndBackWalksHistory() throws Exception {
        newUser();
        command("Session info");
        awaitText("You came from: http://user.waveline.example/");
        command("Back");
        home();
        assertNull(findCommand(current(), "Back"));
        choose("Page kinds");
        choose("Unsupported page style");
        awaitText("This page can't be shown on your phone.");
        command("Back");
        // A div inside the menu leaves the menu links after it commands of their own.
        assertNotNull(findCommand(awaitTitle("Page kinds"), "Meta tags"));
        command("Tabs");
        awaitTitle("Tabs");
        command("Home");
        command("Messages");
        awaitTitle("Messages");
        // The count is taken before Hide all. Reopening Messages must therefore reuse the existing
        // tab, and getUrl then gives the tab name, not an address.
        int count = tabs().getDocuments().length;
        command("Hide all");
        awaitTitle("Hi ");
        command("Messages");
        awaitTitle("Messages");
        assertEquals(count, tabs().getDocuments().length);
        assertEquals("Messages", tabs().getActiveDocument().getUrl());
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, so moving session to
     * a superclass makes this throw NoSuchFieldException.
     */
    static DocumentTabs tabs() throws Exception {
        Field f = app().getClass().getDeclaredField("session");
        f.setAccessible(true);
        return (DocumentTabs) f.get(app());
    }

    /**
     * This is a linear search on exact text. An absent label throws AssertionError carrying that
     * label, instead of returning -1.
     */
    static int indexOf(ChoiceList list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (text.equals(list.getItemText(i))) return i;
        }
        throw new AssertionError(text);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Field.get boxes an int field as Integer, which the cast expects; a field of any other type
     * throws ClassCastException.
     */
    static int offset(Displayable d, String name) throws Exception {
        return (Integer) field(d, name);
    }
}
