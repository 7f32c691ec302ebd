/*
 * Shows the first screen, an implicit list offering New user or Existing user, and opens
 * SignUpForm or ExistingUserForm for the chosen item; Exit quits the application.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import spot.handset.java.ui.Application;

public final class SignInList implements CommandListener {

    // Attributes
    private Application app;
    public List list;
    private static final Command exitCommand = new Command(
        "Exit",
        Command.EXIT,
        2
    );

    // Constructor
    public SignInList(Application app) {
        // Save app
        this.app = app;

        // List
        this.list = new List("Sign in as:", List.IMPLICIT); 
        this.list.setCommandListener(this);
        this.list.addCommand(SignInList.exitCommand);
        this.list.append("New user", null);
        this.list.append("Existing user", null);
    }

    // Command action
    public final void commandAction(Command c, Displayable d) {
        // In an IMPLICIT list, choosing an item fires SELECT_COMMAND; the index is -1 only when
        // nothing is selected.
        if(c == List.SELECT_COMMAND) {
            if(this.list.getSelectedIndex() == -1) {
                return;
            }
            String text = this.list.getString(this.list.getSelectedIndex());
            // Dispatch compares the item text, so these strings must match the labels appended in
            // the constructor. A new form is built on every selection.
            if(text.compareTo("New user") == 0) {
                SignUpForm signupForm = new SignUpForm(this.app);
                Display.getDisplay(this.app).setCurrent(signupForm.form);
            } else if(text.compareTo("Existing user") == 0) {
                ExistingUserForm exForm = new ExistingUserForm(this.app);
                Display.getDisplay(this.app).setCurrent(exForm.form);
            }
        } else if(c == SignInList.exitCommand) {
            this.app.quit();
        }
    }
}
