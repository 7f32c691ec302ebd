/*
 * Shows an implicit list offering "New user" and "Existing user", plus an Exit command. Choosing
 * an entry puts a SignUpForm or a LoginForm on the application's Display, and Exit asks the
 * application to exit. The constructor sets this object as the list's command listener, so every
 * selection and Exit arrives in commandAction.
 */
package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SignInScreen implements CommandListener
{
    private Application app;
    private ImageItem signInList;
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
    
    public SignInScreen(com.norvofen.ui.Application application)
    {
        app = application;
        signInList = new ImageItem("Sign in as:", Choice.IMPLICIT);
        PageUtils.resetBackground(signInList);
        signInList.setCommandListener(this);
        signInList.addCommand(exitCommand);
        // commandAction picks the next screen by comparing these texts, so they must stay equal to
        // the strings it tests.
        signInList.appendItem("New user", null);
        signInList.appendItem("Existing user", null);
    }
    
    public Displayable getScreen()
    {
        return signInList;
    }

    public void commandAction(Command command, Displayable d)
    {
        if(command == ChoiceList.selectCommand) {
            // An index of -1 means no entry is selected, and then nothing happens.
            if(signInList.getSelectedIndex() != -1)
            {
                String selectedText = signInList.getItemText(signInList.getSelectedIndex());
                if(selectedText.compareTo("New user") == 0)
                {                
                    SignUpForm newUserScreen = new SignUpForm(app);
                    Display.getDisplay(app).setCurrent(newUserScreen.getDisplayable());
                }
                else if(selectedText.compareTo("Existing user") == 0)
                {                
                    LoginForm loginForm = new LoginForm(app);
                    Display.getDisplay(app).setCurrent(loginForm.getDisplayable());
                }
            }
        }
        else if(command == exitCommand)
        {
            app.exit();
        }
    }

}
