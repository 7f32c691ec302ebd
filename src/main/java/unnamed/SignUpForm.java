/*
 * Builds a sign-up screen with user name, password and confirmation fields. Choosing Sign in shows
 * a wait screen and runs submit on a new thread. That thread checks the fields and requests the
 * sign-up URL. On status 201 it saves the credentials and starts a session. Exit quits the
 * application, and every failure is reported through an error alert shown over this form.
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

import com.norvofen.ui.Application;

public final class SignUpForm implements CommandListener
{
	/**
	 * Application used for the display, quitting, building the sign-up URL, the user agent and
	 * starting the session.
	 */
	private Application app;
	public Form form;
	private TextField userNameField;
	private TextField passwordField;
	private TextField confirmPasswordField;
	
	private static final Command signInCommand =
		new Command("Sign in", Command.SCREEN, 1);
	private static final Command exitCommand =
		new Command("Exit", Command.EXIT, 2);

	public SignUpForm(Application app)
	{
		this.app = app;
		
		form = new Form("New user");
		form.addCommand(signInCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		
		// Each field accepts at most 40 characters, and the two password fields mask their input.
		userNameField = new TextField("Choose a new user name", "", 40, TextField.ANY);
		form.append(userNameField);
		passwordField = new TextField("Choose a password", "", 40, TextField.PASSWORD);
		form.append(passwordField);
		confirmPasswordField = new TextField("Re-enter the password", "", 40, TextField.PASSWORD);
		form.append(confirmPasswordField);
	}
	
	public Displayable getDisplayable()
	{
		return form;
	}

	/**
	 * Called when the user choses a command.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == signInCommand)
		{
			// The sign-up request runs outside the UI thread
			Thread t = new Thread()
			{private final SignUpForm owner = SignUpForm.this;
				public final void run() {SignUpForm.submitFor(owner);}
			};
			Form waitForm = new Form("Please wait");
			waitForm.append("Please wait...");
			// The wait form replaces this form before the thread starts, so it stays on screen
			// while the request runs. Only showError or startSession moves away from it.
			Display.getDisplay(app).setCurrent(waitForm);
			t.start();
		}
		else if (command == exitCommand)
		{this.app.exit();}
	}

	/**
	 * Checks the fields, sends the sign-up request and, when the user was
	 * created, stores the login and starts a session.
	 * Shows a dialog on any error.
	 */
	private void submit()
	{
try
{
		String userName = this.userNameField.getString();
		String password = this.passwordField.getString();
		String confirmPassword = this.confirmPasswordField.getString();
		// Checks run in this order: empty name, then mismatch, then empty password. Two empty
		// passwords therefore pass the match check and are caught by the length check. Each
		// failure shows its own message and ends the method.
		if (userName.length() == 0)
		{this.showError("Please enter a username.");return;}
		if (password.compareTo(confirmPassword) != 0)
		{this.showError("Passwords do not match.");return;}
		if (password.length() == 0)
		{this.showError("Please enter a password.");return;}
		
		Url url = app.getSignupUrl(userName, password);
		HttpFetcher http = new HttpFetcher(url, this.app.getUserAgent(), "newusersignup", "newusersignup", "", false);
		// fetch blocks this worker thread, not the UI thread, until the response is available.
		HttpResponse response = http.fetch(null, null, null);
		// Only status 201 counts as success; any other status shows the response's own message as
		// the error.
		if (response.getStatusCode() == HttpConnection.HTTP_CREATED)
		{
			SettingsStore settings = new SettingsStore();
			// The finally block closes the store even if a setter throws. startSession is reached
			// only after both values are saved and the store is closed.
			try
			{
				settings.setUser(userName);
				settings.setPassword(password);
			}
			finally
			{settings.close();}
			
			app.startSession();
		}
		else
		{this.showError(response.getMessage());}
}
catch (AuthException e)
{this.showError("Cannot create user. Try again later.");}
catch (LoadException e)
{this.showError("Cannot create user. Try again later.");}
		catch (NetworkException e)
		{this.showError(
"Cannot create user.\n\n" +
"Check your phone's internet settings. For help, use a computer to visit:\n" +
"www.nimbus.example/help");}
catch (SecurityException e)
{this.showError(
"Cannot create user.\n\n" +
"Check your phone's internet settings. For help, use a computer to visit:\n" +
"www.nimbus.example/help");}
	}
	
	private final void showError(String message)
	{
		// Passes this form to show as the screen tied to the alert, so the error is reported
		// against the sign-up form.
		AlertScreen a = new AlertScreen(
			0, AlertType.ERROR,
			"Error", message,
			null);
		a.show(this.app.getDisplay(), this.form);
	}
	
	/**
	 * Lets the sign-up thread call the private submit method.
	 */
	public static void submitFor(SignUpForm owner)
	{owner.submit();}
}
