/*
 * Offers a sign-in choice list. Picking an entry replaces the screen with a NewUserForm or an
 * ExistingUserForm built for the application, and Exit calls quit on it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import spot.handset.java.ui.Application;

public final class LoginScreen implements CommandListener {
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Application application;

    public List list;

    public LoginScreen(Application app) {
        application = app;
        // With an IMPLICIT list, choosing an item delivers SELECT_COMMAND straight to
        // commandAction.
        list = new List("Sign in as:", List.IMPLICIT);
        list.setCommandListener(this);
        list.addCommand(exitCommand);
        list.append("New user", null);
        list.append("Existing user", null);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            // -1 means nothing is selected, and then the selection is ignored.
            if (list.getSelectedIndex() != -1) {
                String s = list.getString(list.getSelectedIndex());

                // Dispatch compares the displayed text, so these literals must match the append
                // calls in the constructor exactly.
                if (s.compareTo("New user") == 0) {
                    NewUserForm f = new NewUserForm(application);
                    Display.getDisplay(application).setCurrent(f.form);
                }
                else if (s.compareTo("Existing user") == 0) {
                    ExistingUserForm f = new ExistingUserForm(application);
                    Display.getDisplay(application).setCurrent(f.form);
                }
            }
        }
        else if (c == exitCommand) {
            application.quit();
        }
    }
}
