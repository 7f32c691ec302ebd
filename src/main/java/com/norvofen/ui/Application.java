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

		Canvas canvas = new Canvas() { public void paint(Graphics g) {} };

		// Build user agent from the build date and device capabilities.
		buildDate = getAppProperty("Norvofen-Build-Date");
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
		userAgent += Integer.toString(getDisplay().numColors());
		userAgent += getDisplay().isColor() ? "c" : "g";
		userAgent += "; ";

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
			String[] contentTypes = Manager.getSupportedContentTypes(protocols[i]);
			for (int j = 0; j < contentTypes.length; j++)
			{
				if (!contentTypes[j].toLowerCase().startsWith("audio/"))
					continue;

				if (!firstItem)
					userAgent += "|";
				firstItem = false;
				userAgent += contentTypes[j].substring(6);
			}
			userAgent += "]";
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

	public IconCache getNavigator()
	{
		return navigator;
	}
	
	public ImageLoader getMainCache()
	{
		return mainCache;
	}

	public void showStartScreen()
	{
		boolean loggedIn = false;

		SettingsStore settingsStore = new SettingsStore();
		if (settingsStore.getFirstValue().length() > 0)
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
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (navigator != null)
		{
			navigator.dispose();
			navigator = null;
		}

		// Clear memory caches.
		PageLoader.getInstance().clear();
		GatewayUrls.resetUrls();
		CookieJar.clear();

		// Show main screen.
		mainCache = new ImageLoader(this);
		navigator = new IconCache(this);
		session = new DocumentTabs(this);
		session.getDefaultDocument().show();
		session.getDefaultDocument().load(getHomeUrl());
	}
	
	public void returnToStart()
	{
		showError(null);
	}

	public void showError(String msg)
	{
		// Remove saved user name.
		SettingsStore settings = new SettingsStore();
		try
		{
			settings.setFirstValue("");
			settings.setSecondValue("");
		} finally
		{
			settings.close();
		}

		// Clear memory caches.
		GatewayUrls.resetUrls();
		CookieJar.clear();

		// Go to start screen
		SignInScreen signInScreen = new SignInScreen(this);
		if (msg != null)
		{
			ConfirmDialog dialog = new ConfirmDialog(0, AlertType.ERROR, "Error", msg, null);
			dialog.show(getDisplay(), signInScreen.getScreen());
		} else
		{
			getDisplay().setCurrent(signInScreen.getScreen());
		}

		// Release the session and navigator.
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (navigator != null)
		{
			navigator.dispose();
			navigator = null;
		}
	}
	
	public void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public void startApp()
	{
		StyleRegistry.display = Display.getDisplay(this);

		if (started)
		{
			started = false;
			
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
		// Release the session and navigator.
		if (session != null)
		{
			session.pauseAll();
			session = null;
		}
		if (navigator != null)
		{
			navigator.dispose();
			navigator = null;
		}
	}
	
	// Gateway URLs

	public final Url getHomeUrl()
	{
		return buildUrl("http://user.waveline.example/", null, null);
	}

	public final Url getSignupUrl(String user, String carrierId)
	{
		return buildUrl("http://user.waveline.example/signup/", user, carrierId);
	}

	public final Url getTellFriendUrl()
	{
		return buildUrl("http://user.waveline.example/tell_friend/", null, null);
	}

	public final Url getNewMessageUrl()
	{
		return new Url("http://user.waveline.example/new_message/");
	}
	
	public final boolean isCompressionEnabled()
	{
		String compress = getAppProperty("Norvofen-Use-Compression");
		if (compress != null)
			return !compress.equals("false");
		else
			return true; // default is enabled
	}
	
	// Internal implementation

	private final Url buildUrl(String base, String loginValue, String carrierId)
	{
		QueryBuilder builder = new QueryBuilder();
		if (loginValue != null)
			builder.appendParam("user", loginValue);
		if (carrierId != null)
			builder.appendParam("password", carrierId);

		String downloadRequestId = getAppProperty("Norvofen-Download-Request-Id");
		if (downloadRequestId != null)
			builder.appendParam("download_request_id", downloadRequestId);

		if (builder.build().length() > 0)
			return new Url(builder.withQuery(base));
		else
			return new Url(base);
	}

	private boolean started = true;
	private String userAgent;
	private String buildDate;
	private DocumentTabs session = null;
	private IconCache navigator = null;
	private ImageLoader mainCache = null;
}
