/*
 * Shows a sign-up form with a username field and two password fields. "Sign in" shows a wait
 * screen and runs the submission on a new thread. That thread checks the input, requests the
 * sign-up URL through HttpFetcher and decides by the HTTP status. A 201 Created response stores
 * the credentials and opens the main window. Any other status, a failed check or an exception
 * shows an error alert that returns to this form. "Exit" quits the application.
 */
package unnamed;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import spot.handset.java.ui.Application;

public final class NewUserForm implements CommandListener
{
    private Application application;
    public Form form;
    private TextField usernameField;
    private TextField passwordField;
    private TextField confirmField;

    private static final Command signInCommand =
        new Command("Sign in", Command.SCREEN, 1);
    private static final Command exitCommand =
        new Command("Exit", Command.EXIT, 2);

    public NewUserForm(Application a)
    {
        application = a;

        form = new Form("New user");
        form.addCommand(signInCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);

        usernameField = new TextField(
            "Choose a new username", "", 40, TextField.ANY);
        form.append(usernameField);
        passwordField = new TextField(
            "Choose a password", "", 40, TextField.PASSWORD);
        form.append(passwordField);
        confirmField = new TextField(
            "Re-enter the password", "", 40, TextField.PASSWORD);
        form.append(confirmField);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == signInCommand)
        {
            // Submit in a background thread while a wait screen is
            // shown; errors are reported back on this form.
            Thread thread = new Thread()
            {
                // Holds the enclosing form, so run() can call its private submit.
                private final NewUserForm owner =
                    NewUserForm.this;

                public final void run()
                {
                    owner.submit();
                }
            };

            Form w;
            w = new Form("Please wait");
            w.append("Please wait...");
            // The wait screen stays up until submit opens the main window or an error alert
            // replaces it.
            Display.getDisplay(application).setCurrent(w);

            thread.start();
        }
        else
        if (c == exitCommand)
        {
            application.quit();
        }
    }

    private void submit()
    {
        try
        {
            String username = usernameField.getString();
            String password = passwordField.getString();
            String confirm = confirmField.getString();

            // The checks run in this order. For example, an empty password with a confirmation of
            // "x" reports the mismatch first. Only when both are empty does the "Please enter a
            // password." message appear.
            if (username.length() == 0)
            {
                showError("Please enter a username.");
                return;
            }

            if (password.compareTo(confirm) != 0)
            {
                showError("Passwords do not match. Please re-type.");
                return;
            }

            if (password.length() == 0)
            {
                showError("Please enter a password.");
                return;
            }

            // The username and password go to the application, which builds the sign-up URL. The
            // fetch is made with the application's user agent.
            Url url = application.getSignupUrl(username, password);
            HttpFetcher loader = new HttpFetcher(
                url,
                application.userAgent,
                "____newusersignup",
                "newusersignup",
                "");
            Response resp = loader.fetch(null);
            int status = resp.status;
            String body = resp.body;

            // Only 201 Created counts as success. Any other status shows the response body as the
            // error text.
            if (status == HttpConnection.HTTP_CREATED)
            {
                // Credentials are saved only after the server accepted them, and the store is
                // closed in finally even if a setter throws.
                SettingsStore settings = new SettingsStore();
                try
                {
                    settings.setUser(username);
                    settings.setPassword(password);
                }
                finally
                {
                    settings.close();
                }
                application.openMainWindow();
            }
            else
                showError(body);
        }
        catch (AuthException e)
        {
            showError("Cannot create user. Try again later.");
        }
        catch (NetworkException e)
        {
            showError("Unable to create username because your phone's data signal may be weak or because your phone is not currently set up for internet access. Please try again later or use your phone's web browser to visit get.mobilefeed.example or a computer to visit www.mobilefeed.example/help/");
        }
        catch (SecurityException e)
        {
            showError("Cannot create user.\n\n" +
                "Check your phone's internet settings. For help, use your " +
                "phone's web browser to visit get.mobilefeed.example or a " +
                "computer to visit www.mobilefeed.example");
        }
    }

    /**
     * The error alert is shown with this form as the screen to return to, so the user can correct
     * the input and retry.
     */
    private void showError(String s)
    {
        AlertForm a = new AlertForm(
            0, AlertType.ERROR, "Error", s, null);
        a.show(application.getDisplay(), form);
    }
}
