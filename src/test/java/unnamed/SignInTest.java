/*
 * Checks the start-up and sign-in flows through the static helpers of Phone: splash and connection
 * test, the chooser, a remembered user, a failed connection, and sign-up with its checks.
 * stubLog() shows whether a request was made, and SettingsStore shows which credentials were
 * saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.norvofen.ui.Application;

/** Start, connection test, sign-in chooser, existing and new users. */
public class SignInTest {

    @Test
    public void firstStartShowsSplashThenConnectionTestThenChooser() throws Exception {
        start();
        await(SplashCanvas.class);
        FormScreen test = await(FormScreen.class, f -> text(f).contains("Testing connection"));
        assertNotNull(findCommand(test, "Exit"));
        await(FormScreen.class, f -> text(f).contains("Success!!"));
        ChoiceList chooser = await(ChoiceList.class, l -> "Sign in as:".equals(l.getTitle()));
        assertEquals(2, chooser.size());
        assertEquals("New user", chooser.getItemText(0));
        assertEquals("Existing user", chooser.getItemText(1));
        assertNotNull(findCommand(chooser, "Exit"));
    }

    @Test
    public void rememberedUserGoesStraightToTheSession() throws Exception {
        Application app = start();
        remember("newusersignup", "newusersignup");
        // getTitle() is checked for null first, so an untitled ImageItem does not throw
        // NullPointerException.
        await(ImageItem.class, d -> d.getTitle() != null && d.getTitle().startsWith("Hi newusersignup"));
        // The expected log line gives user, requested address and status separated by spaces.
        waitUntil("the home page logged", () -> stubLog().contains("newusersignup http://user.waveline.example/ 200"));
        assertTrue(app.getIconCache() != null);
    }

    @Test
    public void failedConnectionTestOffersRetryHelpAndExit() throws Exception {
        stub();
        int closed;
        // Port 0 makes the system pick a free port. Closing the socket at the end of the try
        // leaves nothing listening there, so the connection test through that proxy fails.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        proxy(closed);
        start();
        FormScreen failed = await(FormScreen.class, f -> text(f).contains("Unable to connect"));
        assertNotNull(findCommand(failed, "Help"));
        assertNotNull(findCommand(failed, "Exit"));
        stub();
        command("Retry");
        await(ChoiceList.class, l -> "Sign in as:".equals(l.getTitle()));
    }

    @Test
    public void newUserIsCreatedAndSignedIn() throws Exception {
        signUp("ann", "secret");
        waitUntil("the home page logged", () -> stubLog().contains("ann http://user.waveline.example/ 200"));
        SettingsStore settings = new SettingsStore();
        assertEquals("ann", settings.getUser());
        assertEquals("secret", settings.getPassword());
        settings.close();
    }

    @Test
    public void newUserFieldsAreCheckedBeforeAnyRequest() throws Exception {
        start();
        choose("New user");
        // Each row holds username, password, password again and the expected message. The last row
        // has matching empty passwords, aimed at the empty-password message.
        String[][] cases = {
            {"", "a", "a", "Please enter a username."},
            {"bea", "one", "two", "Passwords do not match."},
            {"bea", "", "", "Please enter a password."},
        };
        for (String[] c : cases) {
            Form form = await(Form.class, f -> "New user".equals(f.getTitle()));
            fill(c[0], c[1], c[2]);
            command("Sign in");
            awaitText(c[3]);
            command("Done");
            // Done must return to the same Form instance, which the next row then refills.
            await(Form.class, f -> f == form);
        }
        // No row may have sent a sign-up request for bea, so the checks must run before any
        // request.
        assertTrue(!stubLog().contains("signup/?user=bea"));
    }

    @Test
    public void refusedSignUpShowsTheServersMessage() throws Exception {
        signUp("cal", "pw");
        start();
        choose("New user");
        awaitTitle("New user");
        fill("cal", "other", "other");
        command("Sign in");
        awaitText("is taken");
    }

    @Test
    public void existingUserSignsInAndAWrongPasswordSignsOut() throws Exception {
        signUp("dee", "right");
        start();
        choose("Existing user");
        awaitTitle("Existing user");
        assertNotNull(findCommand(current(), "Forgot Password"));
        fill("dee", "wrong");
        command("Sign in");
        awaitText("Unable to sign in. Check your username and password.");
        command("Done");
        await(ChoiceList.class, l -> "Sign in as:".equals(l.getTitle()));
        // After the failed sign-in, the stored user is expected to be the empty string.
        assertEquals("", new SettingsStore().getUser());
        choose("Existing user");
        awaitTitle("Existing user");
        fill("dee", "right");
        command("Sign in");
        home();
    }
}
