/*
 * Keeps one browser tab: its current MenuScreen, a PageHistory stack whose top entry is the page
 * on screen, and a Timer for delayed loads. Every load ends in loadUrl. For displayable content it
 * hands the url to PageLoader with a callback that records history and builds the new view through
 * MarkupHandler; other content types go to the platform. Stop, pause and close all go through
 * cancelLoad, which drops scheduled loads by replacing the timer and cancels the running load.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class BrowserTab implements ConnectionListener, CommandListener {
	private DocumentTabs browser;
	private String url;
	private Display display;
	private MenuScreen pageView;
	private PageHistory history = new PageHistory();
	/**
	 * Replaced by cancelLoad on each cancel and set to null by close, after which loadAfterDelay
	 * schedules nothing.
	 */
	private Timer timer = new Timer();
	/**
	 * Handle of the running load returned by PageLoader; cancelLoad calls cancel on it.
	 */
	public Listener pageLoad;
	/**
	 * Becomes true after the first successful response and is never reset; it decides whether a
	 * failure or Stop closes the tab or keeps the current page.
	 */
	private boolean pageLoaded;
	
	private static final Command stopCommand = new Command("Stop", Command.STOP, 0);

	public BrowserTab(DocumentTabs browser, String url) {
		this.browser = browser;
		this.url = url;
		display = Display.getDisplay(browser.getApp());
		pageView = null;
		pageLoaded = false;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final DocumentTabs getBrowser() {
		return browser;
	}
	
	public final void close() {
		cancelLoad();
		// cancelLoad leaves a fresh timer; a closed tab schedules nothing, so it is ended too.
		if (timer != null) timer.cancel();
		timer = null;
		browser.closeDocument(this);
	}
	
	public final void show() {
		browser.activate(this);
	}
	
	/**
	 * More than one entry is needed because the top entry is the page now shown.
	 */
	public final boolean hasBackHistory() {
		return history.size() > 1;
	}

	/**
	 * Keeps only the top entry, so afterwards hasBackHistory is false.
	 */
	public final void clearBackHistory() {
		if (history.size() > 0) {
			Url url = history.peek();
			history.clear();
			history.push(url);
		}
	}

	/**
	 * The loop pops count + 1 entries, the current page plus count earlier ones, and loads the
	 * last popped url, which the success callback pushes again. Example: history [A, B, C] with
	 * count 1 pops C then B, leaving [A], and loads B, giving [A, B]. With a single entry A it
	 * pops A and reloads it; with an empty history nothing happens.
	 */
	public final synchronized void goBack(int count) {
		Url url = null;
		for (; count >= 0 && history.size() > 0; count--) {
			url = history.peek();
			history.pop();
		}
		if (url != null) load(url);
	}
	
	public synchronized void back() {
		goBack(1);
	}
	
	public synchronized void reload() {
		reloadAfter(0);
	}
	
	/**
	 * Reloads the top entry without the cache; a non-positive delay becomes 100 ms in
	 * loadAfterDelay.
	 */
	public synchronized void reloadAfter(int millis) {
		if (history.size() > 0) loadAfterDelay(history.peek(), millis);
	}
	
	/**
	 * The task runs on the timer thread and enters loadUrl, which waits for the tab's lock. A null
	 * timer means the tab is closed and the request is dropped, and cancelLoad discards any
	 * still-pending task by cancelling the timer.
	 */
	public synchronized void loadAfterDelay(final Url url, int millis) {
		if (millis <= 0) millis = 100;
		if (timer != null) {
			TimerTask t = new TimerTask() {
				private final Url target = url;
				private final BrowserTab tab = BrowserTab.this;
				public void run() {
					tab.loadUrl(target, null, true, false);
				}
			};
			timer.schedule(t, millis);
		}
	}
	
	public final synchronized void load(Url url) {
		// A null content type always takes the PageLoader branch, with the cache allowed.
		loadUrl(url, null, false, true);
	}
	
	public synchronized void loadUrl(final Url url, String contentType, boolean dontUpdateHistory, boolean useCache) {
		// indexOf(...) == 0 tests that the type starts with that value, so "text/html;
		// charset=utf-8" is loaded here; a null or empty type also counts as displayable.
		if (contentType == null || contentType.length() <= 0 || contentType.indexOf("image/png") == 0 || contentType.indexOf("image/jpeg") == 0 || contentType.indexOf("text/html") == 0 || contentType.indexOf("application/xhtml+xml") == 0) {
			// Only one load runs per tab: the previous one and any delayed loads are cancelled
			// first, and onProgress(0) puts "0%" in the title and offers Stop.
			cancelLoad();
	        onProgress(0);
	        // The current top url, or an empty string with no history, is passed as the last
	        // argument; compression comes from the app setting and useCache from the caller.
	        pageLoad = PageLoader.getInstance().load(url, browser.getApp().getUserAgent(), this, new ErrorListener() {
	        	private Url target = url;
	        	private BrowserTab tab = BrowserTab.this;
	        	public synchronized void onError(Exception e, final HttpResponse response) {
	        		if (e != null) {
	        			// An authentication failure signs the user out with the exception's
	        			// message.
	        			if (e instanceof AuthException) {
	        				browser.getApp().logoutWithError(e.getMessage());
	        			} else if (e instanceof LoadException) {
	        				// ignored
	        			} else {
	        				e.printStackTrace();
	        				// Before any page has loaded, an active tab offers a retry with a
	        				// message chosen by whether it is the default document, and an
	        				// inactive tab is closed; once a page exists, an active tab only
	        				// reports the error.
	        				if (!pageLoaded)
	        					if (browser.getActiveDocument() == tab)
	        						new ConfirmDialog(1, AlertType.ERROR, "Error", browser.getDefaultDocument() == tab ? "Unable to sign in because your phone's data signal may be weak or because your phone is not set up for internet access. Please try again or use your phone's web browser to visit get.skyreader.example or a computer to visit www.skyreader.example/help.  Retry now?" : "Your phone's data signal may be weak or out of range. Retry now?", new RetryListener(tab, target)).show(display, pageView.getDisplayable());
	        					else
	        						close();
	        				else if (browser.getActiveDocument() == tab)
	        					new ConfirmDialog(0, AlertType.ERROR, "Error", "Your phone's data signal may be weak or out of range. Please try again soon.", null).show(display, pageView.getDisplayable());
	        			}
	        		} else {
		        		// Records the response url, so a redirect stores the final address; a url
		        		// equal to the top entry is not pushed again. A bundled res: page (unsupported.html)
		        		// is not recorded, so Back leaves it and Refresh retries the failing url.
		        		if (!response.getUrl().isResource() && (history.size() <= 0 || (!history.peek().toString().equals(response.getUrl().toString())))) {
			        		history.push(response.getUrl());
		                }
		        		pageLoaded = true;
		        		// When createPage returns null the previous view stays on screen.
		        		MenuScreen newView = new MarkupHandler(tab).createPage(response);
		        		if (newView != null) {
			        		pageView = newView;
			        		pageView.updateBackAndRefresh();
			        		showScreen(pageView.getDisplayable());
		        		}
		        		// After loading the new-message url, cached HTML entries are dropped and
		        		// the previous document is reloaded.
		        		if (response.getUrl().toString().equals(browser.getApp().getNewMessageUrl().toString())) {
		        			PageLoader.getInstance().removeHtmlEntries();
		        			browser.reloadPreviousDocument();
		        		}
	        		}
	        	}
	        }, 3, browser.getApp().isCompressionEnabled(), useCache, currentUrlString());
		} else {
			// content that cannot be shown here is handed to the platform
			try {
				// A true result means the request cannot proceed while the app runs, so the user
				// is asked to exit. A missing handler is reported.
				if (browser.getApp().platformRequest(url.toString()))
					new ConfirmDialog(1, null, "Exit?", "Skyreader must exit to perform this operation.\n\nExit now?", new Runnable() {
						private final BrowserTab owner = BrowserTab.this;
						public void run() {
							owner.getBrowser().getApp().exit();
						}
					}).show(browser.getApp().getDisplay(), pageView != null ? pageView.getDisplayable() : null);
			} catch (ConnectionNotFoundException e) {
				new ConfirmDialog(0, AlertType.ERROR, "Error", "This content can't be opened on your phone.", null).show(display, pageView != null ? pageView.getDisplayable() : null);
			}
		}
	}
	
    /**
     * ensurePageView supplies the bundled blank page when nothing has loaded yet; unlike
     * showScreen, this shows the view without checking that the tab is active.
     */
    public final synchronized void resume() {
		ensurePageView();
        if (pageView != null) PageUtils.show(display, pageView.getDisplayable());
    }
    
    /**
     * Hides the page view and stops any running or scheduled load, so nothing loads while the tab
     * is paused.
     */
    public final synchronized void pause() {
		if (pageView != null) {
			pageView.onHide();
		}
		cancelLoad();
    }
    
	public final synchronized void commandAction(Command com, Displayable d) {
		if (com == stopCommand) {
			cancelLoad();
			// Stop before any page has loaded closes the tab, since it has nothing to show;
			// otherwise the existing view, or a blank page, is shown again.
			if (!pageLoaded) {
				close();
			} else {
				ensurePageView();
				if (pageView != null)
					showScreen(pageView.getDisplayable());
			}
		}
	}
	
	public final synchronized void onProgress(int percentage) {
		String action;
		// The default document shows "Signing in <user>: ", reading the user from a SettingsStore
		// opened and closed on each call; other tabs show "Loading: ", so 40 gives "Loading: 40%".
		if (this == browser.getDefaultDocument()) {
			SettingsStore settings = new SettingsStore();
			action = new StringBuffer().append("Signing in ").append(settings.getUser()).append(": ").toString();
			settings.close();
		} else
			action = "Loading: ";
		if (pageView != null) {
			pageView.setTitle(new StringBuffer().append(action).append(String.valueOf(percentage)).append("%").toString());
			// Stop is offered while a load runs; the tab gets it through the page's listener.
			if (percentage < 100) pageView.getDisplayable().addCommand(stopCommand);
			else pageView.getDisplayable().removeCommand(stopCommand);
		}
	}
	
	/**
	 * Only the active tab may take the screen, so background loads update their view without
	 * showing it.
	 */
	private final void showScreen(Displayable screen) {
		if (browser.getActiveDocument() == this) PageUtils.show(display, screen);
	}
	
    /**
     * The timer is replaced only when present, so a closed tab stays without one; the
     * "Stopping..." title and removal of Stop happen only when a load handle exists.
     */
    public void cancelLoad() {
    	if (timer != null) {
    		timer.cancel();
    		timer = new Timer();
    	}
    	if (pageLoad != null) {
    		if (pageView != null) {
    			pageView.setTitle("Stopping...");
    			pageView.getDisplayable().removeCommand(stopCommand);
    		}
    		pageLoad.cancel();
    	}
    }
    
    private final void ensurePageView() {
    	if (pageView == null) {
	        try {
	        	PageLoader pl = PageLoader.getInstance();
	        	pageView = new MarkupHandler(this).createPage(pl.loadResource(new Url("res:///blank.html")));
                if (pageView != null) pageView.updateBackAndRefresh();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
        }
    }
    
    /**
     * Returns the top history url as text, or an empty string when history is empty.
     */
    private final synchronized String currentUrlString() {
    	return history.size() > 0 ? history.peek().toString() : "";
    }
}
