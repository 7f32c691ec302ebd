/*
 * Checks that the phone can reach the server before the sign-in screen is shown. The constructor
 * builds a status form with Exit and starts a test at once. Each test cancels any earlier fetcher,
 * builds a new HttpFetcher with fixed test credentials and runs ConnectionTask on a new thread. On
 * success the task shows a message and then switches the display to a SignInScreen. On failure it
 * explains the problem and offers Retry and Help, which commandAction handles along with Exit. The
 * static accessors give the inner task reach to the tester's fields.
 */
package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ConnectionTester implements CommandListener {
	private String userBaseUrl = "http://user.nimbus.example/";
	private String testUser = "____testconnection";
	private String testPassword = "TEST_PASSWORD_PLACEHOLDER";
	
	private String mobileHelpUrl = "http://get.nimbus.example/";
	private String helpUrl = "http://nimbus.example/help";
	
	private Application app;
	private FormScreen statusForm;
	private HttpFetcher connection;
	
	private static final Command exitCommand = new Command("Exit",Command.EXIT, 1);
	private static final Command retryCommand = new Command("Retry",Command.ITEM, 2);
	private static final Command helpCommand = new Command("Help",Command.ITEM, 3);
								   
	/**
	 * Runs off the UI thread, so its pauses and the blocking fetch do not freeze the screen. Any
	 * exception at all counts as a failed test.
	 */
	private class ConnectionTask implements Runnable, ConnectionListener {
		public void run() {
			try {
				// first wait a little while so user has a chance to read
				try { Thread.sleep(1000); } catch (Exception ex) {}
				
				// The connection field is read after the pause, so the call uses whichever fetcher
				// the field holds at that moment. This task is passed as the listener so that
				// progress shows in the form title.
				getConnection(ConnectionTester.this).fetch(this,"","");
				
				// connect to our servers OK, now go on to the
				// normal sign-in page flow.  
				getStatusForm(ConnectionTester.this).clearMessage();
				getStatusForm(ConnectionTester.this).setMessage("Success!!");
				
				// let use get used to the idea
				try { Thread.sleep(2000); } catch (Exception ex) {}
				SignInScreen signInScreen = new SignInScreen(getApp(ConnectionTester.this));
				getApp(ConnectionTester.this).getDisplay().setCurrent(signInScreen.getScreen());
			}
			catch (Exception ex) {
				getStatusForm(ConnectionTester.this).clearMessage();
				getStatusForm(ConnectionTester.this)
					.setMessage("Unable to connect to nimbus.  This may be "
								+ "due to a temporary network problem or it may indicate a "
								+ "problem with your phone's internet settings.  Some phones "
								+ "have separate internet settings for Java applications such as "
								+ "nimbus.  To try again, select 'Retry' from your "
								+ "phone's menu.  To access our help site, select 'Help'.  Thanks "
								+ "for trying nimbus!");
				
				// Removing before adding keeps a single Help and a single Retry on the form, even
				// after repeated failures.
				getStatusForm(ConnectionTester.this).removeCommand(getHelpCommand());
				getStatusForm(ConnectionTester.this).removeCommand(getRetryCommand());
				getStatusForm(ConnectionTester.this).addCommand(getHelpCommand());
				getStatusForm(ConnectionTester.this).addCommand(getRetryCommand());
			}
		}
		
		public void onProgress(int percentage) {
			// A report of 40, for example, sets the title to "Connecting: 40%".
			getStatusForm(ConnectionTester.this).setTitle("Connecting: " + String.valueOf(percentage) + "%");
		}   
	};
	
	public ConnectionTester(Application app) {
		this.app = app;
        this.statusForm = new FormScreen("Connecting...");
        this.statusForm.addCommand(exitCommand);
        
        PageUtils.applyDefaultBackground(statusForm);
        this.statusForm.setCommandListener(this);
        
        // The test starts only after the form, its Exit command and its listener are set up,
        // because the task writes to that form.
        runConnectionTest();
	}
	
	public Displayable getDisplayable() {
		return statusForm;
	}
	
	/** Handles the Exit, Retry and Help commands. */
	public void commandAction(Command command, Displayable form) {
		if (command == exitCommand) {
			closeConnection();
			this.app.exit();
		}
		else if (command == retryCommand) {
			runConnectionTest();
		}
		else if (command == helpCommand) {
			// When platformRequest throws ConnectionNotFoundException, exit is skipped and the
			// manual instructions below are shown instead.
			try {
				app.platformRequest(mobileHelpUrl);
				app.exit();
			}
			catch (ConnectionNotFoundException ex) {}
			
			statusForm.clearMessage();
			statusForm.setMessage(
					"Unfortunately your phone does not allow nimbus to access " +
					"the help site directly.  To manually access the help site, go to " +
					mobileHelpUrl + " on your phone's web browser.  Alternatively, use " + 
					"a computer to browse to " + helpUrl + ". ");
		}
	}
	
	private void runConnectionTest() {
		// Retry stays hidden while a test runs. Only the failure path in ConnectionTask adds it
		// back.
		statusForm.removeCommand(retryCommand);		
		 
		// The previous fetcher is cancelled and dropped before being replaced, so repeated retries
		// do not pile up open fetchers.
		closeConnection();
		connection = new HttpFetcher(
					new Url(this.userBaseUrl),
					app.getUserAgent(),
					testUser,
					testPassword,
					"",
					false);
	
		statusForm.clearMessage();
		statusForm.setMessage("Testing connection to nimbus's servers...");
		// Each test gets its own thread. The fetcher it uses is the one built just above, unless
		// another Retry or Exit changes the field first.
		new Thread(new ConnectionTester.ConnectionTask()).start();
	}
	
    /**
     * Nulling the field makes a second call do nothing.
     */
    public void closeConnection() {
    	if (connection != null) {
    		connection.cancel();
    		connection = null;
    	}
    }

    public static HttpFetcher getConnection(ConnectionTester tester) {
    	return tester.connection;
    }

    public static FormScreen getStatusForm(ConnectionTester tester) {
    	return tester.statusForm;
    }

    public static Application getApp(ConnectionTester tester) {
    	return tester.app;
    }

    public static Command getRetryCommand() {
    	return retryCommand;
    }

    public static Command getHelpCommand() {
    	return helpCommand;
    }
}
