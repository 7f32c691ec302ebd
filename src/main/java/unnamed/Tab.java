package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

// A tab hosting a page navigator and its current view, showing a
// progress form while pages load
public final class Tab implements CommandListener {
	public  TabManager           app;
	public  PageNavigator        browser;
	public String            title;
	private Display              display;
	private Form                 form;
	private Gauge                progress;
	private PageView             currentView;
	private boolean              cancelled;
	private static final Command stopCommand = new Command("Stop", Command.STOP, 0);
	// Constructor
	public Tab(TabManager app, String title) {
		this.app = app;
		this.title = title;
		display = Display.getDisplay(app.app);
		SettingsStore     store;
		store = new SettingsStore();
		browser = new PageNavigator(this, app.app.app, store.getUser(), store.getPassword());
		store.close();
		form = null;
		progress = null;
		currentView = null;
		cancelled = false;
	}
	
	// Shortcut to remove tab from app
	public final void removeFromApp() {
		app.close(this);
	}
	
	// Shortcut to add tab to app
	public final void addToApp() {
		app.activate(this);
	}
	
	// Load url with default content type
	public final void load(Url url) {
		load(url, null);
	}
	
	// Load url, handing content types that are not pages to the platform
	public final void load(Url url, String contentType) {
		// Ensure starting view loaded
		ensureView();
		
		if (contentType == null || contentType.length() == 0 || contentType.indexOf("image/png") == 0 || contentType.indexOf("text/html") == 0 || contentType.indexOf("application/xhtml+xml") == 0){
			browser.open(url);
		}
		else {
			try
			{
				if (app.app.platformRequest(url.text)) {
					AlertScreen alert = new AlertScreen(1, null, "Exit?", "mywidgets must exit to perform this operation.\n\nExit now?",
							new Runnable() {
								public final void run() {
									Tab.getApp(Tab.this).app.quit();
							     }
					});
					alert.show(app.app.getDisplay(), currentView.getDisplayable());
					return;
				}
			} catch (ConnectionNotFoundException e) {
				(new AlertScreen(0, AlertType.ERROR, "Error", "Unable to open page.", null)).show(display, currentView.getDisplayable());
			}
		}
	}
	
	// Show the current view, creating it if necessary
	public final void showView() {
		ensureView();
		display.setCurrent(currentView.getDisplayable());
	}
	
	// Notify the current view that it is hidden and shut down the navigator
	public final void shutdown() {
		if (currentView != null) {
			currentView.onHide();
		}
		browser.shutdown();
	}
	
	// Stop loading; remove the tab unless it was cancelled, else show the view again
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == stopCommand) {
			browser.stop();
			if (!cancelled) {
				removeFromApp();
				return;
			}
			ensureView();
			showDisplayable(currentView.getDisplayable());
		}
	}
	
	// Mark downloading started, and show waiting message
	public final void startLoading(boolean background)
	{
		// Ensure starting view loaded
		ensureView();
		// Show download progress
		if (!background) {
			showProgress(0);
		}
	}
	
	// Show progress meter if visible
	public final void showProgress(int amount)
	{
		if (progress == null) {
			String loadText = "Downloading...";
			if (browser.manager.app.text.compareTo("about:blank") == 0) {
				if (this == app.homeTab) {
					SettingsStore settings = new SettingsStore();
					loadText = "Signing in as " + settings.getUser() + "...";
					settings.close();
				} else {
					loadText = "Loading widget...";
				}
			}

			// Create progress gauge
			form = new Form(title);
			form.addCommand(stopCommand);
			form.setCommandListener(this);
			progress = new Gauge(loadText, false, 100, 0);
			// Show progress bar
			form.append(progress);
		}
		progress.setValue(amount);
		showDisplayable(form);
	}
	
	// Mark current request cancelled
	public final void markCancelled() {
		cancelled = true;
	}
	
	// Restore previous view, and display failed message to user
	public final void onLoadFailed() {
		// Restore previous view, and display message if still active
		restoreViewFromCache();
		if (!cancelled) {
			if (app.currentTab == this)
			(new AlertScreen(0, AlertType.ERROR, "Error", app.homeTab == this ? "Unable to sign in.\n\nCheck your phone's internet settings. For help, use a computer to visit:\nwww.mywidgets.example/help" : "Unable to open page.", new Runnable() {
				// Implement runnable
				public final void run() {
					removeFromApp();
				}
			})).show(display, currentView.getDisplayable());
			else {
				removeFromApp();
			}
		} else {
			// Tab was cancelled so message user
			if (app.currentTab == this)
			(new AlertScreen(0, AlertType.ERROR, "Error", "Unable to open page.", null)).show(display, currentView.getDisplayable());
		}
	}
	
	// Show error message
	public final void showMessage(String message) {
		app.app.logoutWithError(message);
	}
	
	// Cache view for (partial) restoration after back
	public final void cacheView() {
		browser.manager.homeTab.put("View", currentView);
	}
	
	// Restore view from cache
	public final void restoreViewFromCache() {
		// Notify prior view that it is being hidden
		PageView oldView = currentView;
		oldView.onHide();
		
		// Reads view using singleton tag
		currentView = (PageView)browser.manager.homeTab.get("View");
		if (currentView == null) {
			// No prior view, so just build new view
			currentView = new PageBuilder(this).createRenderer();
			currentView.showPage();
			showDisplayable(currentView.getDisplayable());
		} else if (browser.restored) {
			// This tab was restored from store, so rebuild it
			currentView.showPage();
			showDisplayable(currentView.getDisplayable());
			if (browser.manager.currentTab.isAtRoot()) {
				browser.refresh();
			}
		} else {
			// Create partially new view based off old one
			currentView = new PageBuilder(this).createRenderer();
			currentView.setParent(oldView);
			currentView.showPage();
			showDisplayable(currentView.getDisplayable());
		}
		form = null;
		progress = null;
	}
	
	// Create starting view if necessary
	private void ensureView() {
		if (currentView == null) {
			currentView = (new PageBuilder(this)).createRenderer();
			currentView.showPage();
		} 
	}
	
	// Display object
	private void showDisplayable(Displayable d) {
		if (app.currentTab == this)
			display.setCurrent(d);
	}
	
	// Accessor for the tab manager of a tab
	public static TabManager getApp(Tab tab) {
		return tab.app;
	}
}
