/*
 * Builds a form with username and password fields and three commands, and handles those commands
 * itself as the form's listener. Signing in writes both field values to a new SettingsStore,
 * closed in a finally block, and then asks the Application to start a session. Forgot Password
 * asks the platform to open a help page and exits. If that request throws
 * ConnectionNotFoundException, the form's contents are replaced with instructions for opening the
 * page by hand.
 */
package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm implements CommandListener {
	private Application app;
	private Form loginForm;
	private TextField usernameField;
	private TextField passwordField;
	
	public LoginForm(Application app) {
		this.app = app;
		loginForm = new Form("Existing user");
		
		loginForm.addCommand(signInCommand);
		loginForm.addCommand(forgotPasswordCommand);
		loginForm.addCommand(exitCommand);
		// commandAction compares each command by identity with the shared static Command
		// instances.
		loginForm.setCommandListener(this);
		
		usernameField = new TextField("Username", "", 40, TextField.ANY);
		loginForm.append(usernameField);
		passwordField = new TextField("Password", "", 40, TextField.PASSWORD);
		loginForm.append(passwordField);
		loginForm.append("Forgotten your password?  Please select 'Forgot Password' from the options menu, or visit www.chatterbox.example/help on a computer.");
	}
	
	public Displayable getDisplayable() {
		return loginForm;
	}
	
	public void commandAction(Command command, Displayable display) {
		if (command == signInCommand) {
			submitCredentials();
			app.startSession();
		} else if (command == exitCommand) {
			app.exit();
		} else if (command == forgotPasswordCommand) {
			try {
				app.platformRequest("http://get.chatterbox.example/forgotpassword/");
				app.exit();
			} catch (ConnectionNotFoundException e) {}
			loginForm.deleteAll();
			loginForm.append("Unfortunately your phone does not allow chatterbox to access the 'forgot password' site directly.  To manually access the 'forgot password' site, go to http://get.chatterbox.example/forgotpassword/ on your phone's web browser.");
			// deleteAll has removed the fields, so only Exit stays usable.
			loginForm.removeCommand(signInCommand);
			loginForm.removeCommand(forgotPasswordCommand);
		}
	}
	
	private void submitCredentials() {
		SettingsStore settings = new SettingsStore();
		try {
			settings.setUser(usernameField.getString());
			settings.setPassword(passwordField.getString());
		} finally {
			settings.close();
		}
	}
	
	/**
	 * Lower priority numbers rank higher in the menu, so Sign in comes first and Exit last.
	 */
	private static final Command signInCommand = new Command("Sign in", Command.SCREEN, 1);
	private static final Command forgotPasswordCommand = new Command("Forgot Password", Command.SCREEN, 2);
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 3);
}
