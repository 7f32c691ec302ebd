package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Confirms, asks and tells the user.
 */
public class ConfirmDialog implements CommandListener 
{
    private AlertType alertType;
    private FormScreen alert;
    private Runnable onConfirm;
    private Display display;
    private Displayable returnScreen;
    /**
     * These commands are shared by every dialog. commandAction tells them apart by reference.
     */
    private static final Command doneCommand = new Command("Done", Command.SCREEN, 1);
    private static final Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static final Command noCommand = new Command("No", Command.BACK, 2);

    /**
     * Creates a new confirm dialog.
     * @param answerType 1 for Yes/No answers, anything else for a single Done answer.
     * @param type the alert type whose sound is played, or null.
     * @param onConfirm the action to run if the user confirms.
     */
    public ConfirmDialog(int answerType, AlertType type, String title, String msg, Runnable onConfirm)
    {
        this.alertType = type;
        this.alert = new FormScreen(title);
        PageUtils.resetBackground(alert);
        this.alert.setCommandListener(this);
        if (answerType == 1)
        {
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
        }
        else
        {
            alert.addCommand(doneCommand);
        }
        this.alert.setMessage(msg);
        this.onConfirm = onConfirm;
        this.display = null;
        this.returnScreen = null;

    }

    /**
     * Shows the dialog.
     */
    public void show(Display display, Displayable returnScreen)
    {
        // show must be called before any command arrives, because display and returnScreen stay
        // null until then.
        this.display = display;
        this.returnScreen = returnScreen;
        display.setCurrent(alert);
        if (this.alertType != null)
        {
            // A sound plays only when an alert type was given.
            this.alertType.playSound(this.display);
        }
    }

    /**
     * Returns to the previous screen; runs the confirm action on Done or Yes.
     */
    public void commandAction(Command cmd, Displayable screen)
    {
        if (cmd == doneCommand || cmd == yesCommand)
        {
            // The previous screen is restored before onConfirm runs. This lets the action show
            // another screen, as the chained sign-out dialogs do, without that screen being
            // replaced.
            display.setCurrent(returnScreen);
            if (onConfirm != null)
            {
                onConfirm.run();
            }
        }
        else if (cmd == noCommand)
        {
            display.setCurrent(returnScreen);
        }
    }
}
