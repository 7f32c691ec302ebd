/*
 * Shows a sign-in form for a returning user, with a username field, a masked password field and a
 * line of help text. The form listens to its own commands. "Sign in" saves both fields to the
 * settings store and then opens the main window. "Exit" quits the application.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import spot.handset.java.ui.Application;

public final class ExistingUserForm implements CommandListener
{
    private Application application;
    public Form form;
    private TextField usernameField;
    private TextField passwordField;

    private static final Command signInCommand =
        new Command("Sign in", Command.SCREEN, 1);
    private static final Command exitCommand =
        new Command("Exit", Command.EXIT, 2);

    public ExistingUserForm(Application a)
    {
        application = a;
        form = new Form("Existing user");
        form.addCommand(signInCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);

        usernameField = new TextField("Username", "", 40, TextField.ANY);
        form.append(usernameField);
        passwordField = new TextField("Password", "", 40, TextField.PASSWORD);
        form.append(passwordField);

        form.append("Forgotten your password? " +
            "Visit get.mobilefeed.example on your phone or " +
            "www.mobilefeed.example on a computer.");
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == signInCommand)
        {
            // The credentials are written before the main window opens, so code reached from
            // openMainWindow can read them from the store. The fields are stored as typed, with no
            // check, and an empty field is stored as an empty string.
            submit();
            application.openMainWindow();
        }
        else
        if (c == exitCommand)
        {
            application.quit();
        }
    }

    private void submit()
    {
        SettingsStore settings;
        settings = new SettingsStore();
        try
        {
            settings.setUser(usernameField.getString());
            settings.setPassword(passwordField.getString());
        }
        finally
        {
            // The store is closed in finally, so it is released even when a setter throws; the
            // exception still propagates to commandAction.
            settings.close();
        }
    }
}
