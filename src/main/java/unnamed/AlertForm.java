package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Alert forms in the UI, both warnings and confirmation boxes.
 */
public final class AlertForm implements CommandListener
{

/**
 * Form object to display.
 */
private Form form;

/**
 * Alert type whose sound is played when the form is shown. May be null.
 */
private AlertType alertType;

/**
 * Callback to invoke on Done/Yes command (if not null).
 */
private Runnable callback;

/**
 * Display of the MIDlet.
 */
private Display display;

/**
 * Displayable to return to when the form is closed.
 */
private Displayable previous;

private static final Command doneCommand =
      new Command("Done", Command.SCREEN, 1);

private static final Command yesCommand =
      new Command("Yes", Command.SCREEN, 1);
private static final Command noCommand =
      new Command("No", Command.BACK, 2);

/**
 * Constructor for creating the form.
 * @param answerType 1 shows Yes and No buttons, any other value shows a
 *        Done button.
 * @param type Alert type whose sound is played, or null.
 * @param caption Caption of form
 * @param text Text to display in form.
 * @param onContinue Runnable to invoke when user clicks Done/Yes
 *        button, or null.
 */
public AlertForm(int answerType, AlertType type,
      String caption,
      String text,
      Runnable onContinue)
{
   // Remember alarm type
   this.alertType = type;

   // Fill out the form
   this.form = new Form(caption);
   this.form.setCommandListener(this);
   if (answerType == 1)
   {
      this.form.addCommand(AlertForm.yesCommand);
      this.form.addCommand(AlertForm.noCommand);
   }
   else
   {
      this.form.addCommand(AlertForm.doneCommand);
   }
   this.form.append(text);

   // Callback and display state items
   this.callback = onContinue;
   this.display = null;
   this.previous = null;
}

/**
 * Shows the form and plays the alert sound. The previous displayable is set
 * as current again when the form is closed.
 * 
 * @param display Called to set the form as current item.
 * @param previous Previous screen to go back to when the form is closed.
 */
public final void show(Display display, Displayable previous)
{
   this.display = display;
   this.previous = previous;

   // Show form
   this.display.setCurrent(this.form);
   if (this.alertType != null)
   {
      this.alertType.playSound(this.display);
   }
}

/**
 * Closes the form and runs the callback for Done/Yes.
 */
public final void commandAction(Command command, Displayable screen)
{
   if (command == AlertForm.doneCommand || command == AlertForm.yesCommand)
   {
      // Return to previous screen, pass control back to owner if callback
      // exists.
      this.display.setCurrent(this.previous);
      if (this.callback != null)
      {
         this.callback.run();
      }
   }
   else if (command == AlertForm.noCommand)
   {
      this.display.setCurrent(this.previous);    
   }
}
}
