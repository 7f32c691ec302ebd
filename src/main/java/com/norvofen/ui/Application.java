/*
 * Acts as the MIDlet entry point: it composes a user agent string once at construction, routes
 * startup to a splash, a connection tester, the sign-in screen or a browsing session, and builds
 * the gateway URLs a session loads. Each session holds one ImageLoader, IconCache and DocumentTabs
 * in fields. startSession, logoutWithError and destroyApp each pause the tabs and dispose the icon
 * cache before dropping them. startSession and logoutWithError also reset GatewayUrls and
 * CookieJar. Settings such as compression and the download request id are read from application
 * properties.
 */
package com.norvofen.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import unnamed.CookieJar;
import unnamed.ConfirmDialog;
import unnamed.ConnectionTester;
import unnamed.DocumentTabs;
import unnamed.GatewayUrls;
import unnamed.IconCache;
import unnamed.ImageLoader;
import unnamed.PageLoader;
import unnamed.QueryBuilder;
import unnamed.SettingsStore;
import unnamed.SignInScreen;
import unnamed.SplashCanvas;
import unnamed.StyleRegistry;
import unnamed.Url;

public class Application extends MIDlet
{
	public Application()
	{
		super();

		// A throwaway empty Canvas is made only to read the screen width and height for the user
		// agent; it is never shown.
		Canvas canvas = new Canvas() { public void paint(Graphics g) {} };

		// Build user agent from the build date and device capabilities.
		buildDate = getAppProperty("Norvofen-Build-Date");
		// Without the build date property a fixed fallback stamp is used, and getFullVersion
		// reuses the same value.
		if (buildDate == null)
			buildDate = "20061000";

		userAgent = "Waveline (";
		userAgent += buildDate;
		userAgent += "; ";
		userAgent += "MIDP-2.0";
		userAgent += "; ";
		userAgent += Integer.toString(canvas.getWidth());
		userAgent += "x";
		userAgent += Integer.toString(canvas.getHeight());
		userAgent += "x";
		// The colour field is numColors followed by c for a colour display or g for greyscale,
		// e.g. 240x320x65536c.
		userAgent += Integer.toString(getDisplay().numColors());
		userAgent += getDisplay().isColor() ? "c" : "g";
		userAgent += "; ";

		// Passing null lists every protocol the player manager supports; device, file, capture and
		// https are skipped, and each remaining one is written as name[a[...]v[...]], joined by
		// commas.
		String[] protocols = Manager.getSupportedProtocols(null);
		boolean firstProtocol = true;
		for (int i = 0; i < protocols.length; i++)
		{
			if (protocols[i].toLowerCase().equals("device"))
				continue;
			if (protocols[i].toLowerCase().equals("file"))
				continue;
			if (protocols[i].toLowerCase().equals("capture"))
				continue;
			if (protocols[i].toLowerCase().equals("https"))
				continue;

			if (!firstProtocol)
				userAgent += ",";
			firstProtocol = false;
			userAgent += protocols[i];
			userAgent += "[";

			boolean firstItem = true;
			userAgent += "a[";
			// Content types are asked per protocol; substring(6) strips the six-character audio/
			// or video/ prefix, so http with audio/amr and video/3gpp yields http[a[amr]v[3gpp]].
			String[] contentTypes = Manager.getSupportedContentTypes(protocols[i]);
			for (int j = 0; j < contentTypes.length; j++)
			{
				// The prefix test uses the lowercased type, but the text kept keeps its original
				// spelling.
				if (!contentTypes[j].toLowerCase().startsWith("audio/"))
					continue;

				if (!firstItem)
					userAgent += "|";
				firstItem = false;
				userAgent += contentTypes[j].substring(6);
			}
			userAgent += "]";
			// Reset so the video list starts without a separator.
			firstItem = true;
			userAgent += "v[";
			for (int j = 0; j < contentTypes.length; j++)
			{
				if (!contentTypes[j].toLowerCase().startsWith("video/"))
					continue;

				if (!firstItem)
					userAgent += "|";
				firstItem = false;
				userAgent += contentTypes[j].substring(6);
			}
			userAgent += "]";
			userAgent += "]";
		}
		userAgent += ")";
	}
	
	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	/**
	 * The short version with the build date the user agent names, as About shows it.
	 */
	public String getFullVersion()
	{
		String version = getAppProperty("MIDlet-Version");
		return (version != null ? version : "2.0.0") + "." + buildDate;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public IconCache getIconCache()
	{
		return iconCache;
	}
	
	public ImageLoader getImageLoader()
	{
		return imageLoader;
	}

	public void showStartScreen()
	{
		boolean loggedIn = false;

		SettingsStore settingsStore = new SettingsStore();
		// A non-empty saved user name counts as logged in; the password is not checked here.
		if (settingsStore.getUser().length() > 0)
			loggedIn = true;
		settingsStore.close();

		if (loggedIn)
		{
			// Start the session.
			startSession();
		} else
		{
			// Show connection tester screen.
			ConnectionTester connectionTester = new ConnectionTester(this);
			getDisplay().setCurrent(connectionTester.getDisplayable());
		}
	}
	
	public void startSession()
	{
		// Any previous session is paused and its icon cache disposed first, so starting again does
		// not leave two sets of documents or icons alive.
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (iconCache != null)
		{
			iconCache.dispose();
			iconCache = null;
		}

		// Clear memory caches.
		PageLoader.getInstance().clear();
		GatewayUrls.resetUrls();
		CookieJar.clear();

		// Show main screen.
		imageLoader = new ImageLoader(this);
		iconCache = new IconCache(this);
		session = new DocumentTabs(this);
		session.getDefaultDocument().show();
		session.getDefaultDocument().load(getHomeUrl());
	}
	
	public void returnToStart()
	{
		logoutWithError(null);
	}

	public void logoutWithError(String msg)
	{
		// Remove saved user name.
		SettingsStore settings = new SettingsStore();
		// The finally block keeps the record store closed even if clearing the credentials throws.
		try
		{
			settings.setUser("");
			settings.setPassword("");
		} finally
		{
			settings.close();
		}

		// Clear memory caches.
		GatewayUrls.resetUrls();
		CookieJar.clear();

		// Go to start screen
		SignInScreen signInScreen = new SignInScreen(this);
		// With a message, an error alert is shown over the sign-in screen passed as the next
		// displayable; without one, the sign-in screen is shown directly.
		if (msg != null)
		{
			ConfirmDialog dialog = new ConfirmDialog(0, AlertType.ERROR, "Error", msg, null);
			dialog.show(getDisplay(), signInScreen.getScreen());
		} else
		{
			getDisplay().setCurrent(signInScreen.getScreen());
		}

		// Release the session and icon cache.
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (iconCache != null)
		{
			iconCache.dispose();
			iconCache = null;
		}
	}
	
	public void exit()
	{
		// MIDP does not call destroyApp when a MIDlet ends itself through notifyDestroyed, so
		// cleanup runs here first.
		destroyApp(false);
		notifyDestroyed();
	}

	public void startApp()
	{
		// Set on every start or resume so StyleRegistry holds this MIDlet's Display.
		StyleRegistry.display = Display.getDisplay(this);

		// startApp also runs after each resume from pause; firstStart limits the splash and cache
		// reset to the first call, and later calls only resume the active document of an existing
		// session.
		if (firstStart)
		{
			firstStart = false;
			
			GatewayUrls.resetUrls();
			CookieJar.clear();
			getDisplay().setCurrent(new SplashCanvas(this));
		} else if (session != null)
		{
			session.getActiveDocument().resume();
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// Release the session and icon cache.
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (iconCache != null)
		{
			iconCache.dispose();
			iconCache = null;
		}
	}
	
	// Gateway URLs

	public final Url getHomeUrl()
	{
		// The home, signup and tell-friend URLs go through buildUrl, so they carry the download
		// request id whenever the descriptor sets one.
		return buildUrl("http://user.waveline.example/", null, null);
	}

	public final Url getSignupUrl(String user, String password)
	{
		return buildUrl("http://user.waveline.example/signup/", user, password);
	}

	public final Url getTellFriendUrl()
	{
		return buildUrl("http://user.waveline.example/tell_friend/", null, null);
	}

	public final Url getNewMessageUrl()
	{
		// Built directly, so unlike the other gateway URLs it never gets query parameters.
		return new Url("http://user.waveline.example/new_message/");
	}
	
	public final boolean isCompressionEnabled()
	{
		// Only the exact lowercase value false disables compression; a missing property or any
		// other value, even FALSE, leaves it on.
		String compress = getAppProperty("Norvofen-Use-Compression");
		if (compress != null)
			return !compress.equals("false");
		else
			return true; // default is enabled
	}
	
	// Internal implementation

	private final Url buildUrl(String base, String user, String password)
	{
		// Parameters go in the order user, password, download_request_id, each only when non-null;
		// if none were added the base is returned unchanged, otherwise withQuery attaches the
		// built query to it.
		QueryBuilder builder = new QueryBuilder();
		if (user != null)
			builder.appendParam("user", user);
		if (password != null)
			builder.appendParam("password", password);

		String downloadRequestId = getAppProperty("Norvofen-Download-Request-Id");
		if (downloadRequestId != null)
			builder.appendParam("download_request_id", downloadRequestId);

		if (builder.build().length() > 0)
			return new Url(builder.withQuery(base));
		else
			return new Url(base);
	}

	/**
	 * Cleared by the first startApp call so later resumes skip the splash.
	 */
	private boolean firstStart = true;
	private String userAgent;
	private String buildDate;
	/**
	 * Null until startSession runs and again after logout or destroy; startApp checks it before
	 * resuming.
	 */
	private DocumentTabs session = null;
	private IconCache iconCache = null;
	/**
	 * Replaced on each startSession but not cleared on logout or destroy, unlike session and
	 * iconCache.
	 */
	private ImageLoader imageLoader = null;
}
