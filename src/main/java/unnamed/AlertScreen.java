package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * AlertScreen uses a Form to display a message with a Done button,
 * or with Yes and No buttons.
 *
 */
public final class AlertScreen implements CommandListener {

    private AlertType alertType;

    private Form form;

    private Runnable onAccept;

    private Display display;

    private Displayable returnScreen;

    private static final Command doneCommand = new Command("Done",
            Command.SCREEN, 1);

    private static final Command yesCommand = new Command("Yes",
            Command.SCREEN, 1);

    private static final Command noCommand = new Command("No",
            Command.BACK, 2);

    /**
     * Create an AlertScreen.
     *
     * @param style 1 to offer Yes and No, anything else to offer Done.
     * @param type AlertType indicating the type of sound to play when the alert
     * is shown, or null for no sound.
     * @param prompt the title of the alert.
     * @param message the text of the alert.
     * @param job the function to run if the user accepts the alert, or null.
     */
    public AlertScreen(int style, AlertType type,
            String prompt, String message, Runnable job) {
        alertType = type;
        form = new Form(prompt);
        form.setCommandListener(this);
        if (style == 1) {
            form.addCommand(yesCommand);
            form.addCommand(noCommand);
        } else {
            form.addCommand(doneCommand);
        }
        form.append(message);
        onAccept = job;
        display = null;
        returnScreen = null;
    }

    /**
     * Displays the alert and returns immediately.
     *
     * @param d the Display
     * @param returnTo the screen to return to after the alert is dismissed.
     */
    public final void show(Display d, Displayable returnTo) {
        this.display = d;
        this.returnScreen = returnTo;
        d.setCurrent(form);
        if (this.alertType != null) {
            this.alertType.playSound(this.display);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == doneCommand || c == yesCommand) {
            display.setCurrent(returnScreen);
            if (onAccept != null) {
                onAccept.run();
            }
        } else if (c == noCommand) {
            display.setCurrent(returnScreen);
        }
    }
}
