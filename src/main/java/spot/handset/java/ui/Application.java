package spot.handset.java.ui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertForm;
import unnamed.AppResources;
import unnamed.GatewayUrls;
import unnamed.ImageLoader;
import unnamed.LoginScreen;
import unnamed.QueryBuilder;
import unnamed.SettingsStore;
import unnamed.SplashCanvas;
import unnamed.TabManager;
import unnamed.Url;

/**
 * Application entry point and class which manages logged in state.
 */
public class Application extends MIDlet
{

/**
 * True until the first 'startApp' call has been handled.
 */
private boolean firstStart;

/**
 * User agent string describing the client and its screen.
 */
public String userAgent;

/**
 * Tab manager of the main window. Null while logged out.
 */
private TabManager controller;

/**
 * Shared image loader. Null while logged out.
 */
public ImageLoader imageLoader;

/**
 * Builds the user agent string and sets up the initial state.
 */
public Application()
{
   // Compose the UA string. The canvas is only used to query the screen size.
   Canvas canvas = new Canvas()
   {
      public final void paint (Graphics graphics)
      {}
   };

   this.userAgent = "Skylark (20061129; " + // Client release date
      "MIDP-1.0" + "; " + // Java ME version
      Integer.toString(canvas.getWidth()) + "x" + // Canvas width and height
      Integer.toString(canvas.getHeight()) + "x" +
      Integer.toString(getDisplay().numColors()) + // Color count and type
      (getDisplay().isColor() ? "c" : "g") + // Value is either c or g
      "; ; )";

   // This value controls which 'startApp' invocation is the first one.
   this.firstStart = true;

   // Null while logged out
   this.controller = null;
   this.imageLoader = null;
}

public final Display getDisplay()
{
   return Display.getDisplay(this);
}

/**
 * Shows either login screen or main app window in case user is already logged
 * in.
 */
public final void showStartScreen ()
{
   // Try to retrieve user name from persistent storage
   SettingsStore settings = new SettingsStore();
   String user = settings.getUser();
   settings.close();

   // Show the form
   if (user.length() > 0)
   {
      openMainWindow();
   }
   else
   {
      LoginScreen login = new LoginScreen(this);
      getDisplay().setCurrent(login.screen);
   }
}

public final void openMainWindow ()
{
   // Dispose of any previous tab manager
   if (this.controller != null)
   {
      this.controller.disposeAll();
      this.controller = null;
   }

   // Dispose of any previous image loader
   if (this.imageLoader != null)
   {
      this.imageLoader.release();
      this.imageLoader = null;
   }

   // Reset shared gateway and resource state
   GatewayUrls.resetGateways();
   AppResources.reset();

   // Create new shared state objects
   this.imageLoader = new ImageLoader(this);
   this.controller = new TabManager (this);

   // Load homepage to 'Home' tab.
   this.controller.homeTab.load(this.getHomeUrl());
   this.controller.homeTab.activate();
}

/**
 * Logs out without showing an error.
 */
public final void logout ()
{
   this.logoutWithError (null);
}

/**
 * Clears the stored login, shows the login screen again, optionally with an
 * error message, and disposes of the main window state.
 * 
 * @param errorMessage Error message to show. If null, no error is shown.
 */
public final void logoutWithError (String errorMessage)
{
   // Clear user name and password in persistent storage. Try/finally is used
   // to ensure that we close the SettingsStore object.
   SettingsStore settings = new SettingsStore();
   try
   {
      settings.setUser ("");
      settings.setPassword ("");
   }
   finally
   {
      settings.close();
   }

   // Reset shared gateway and resource state
   GatewayUrls.resetGateways();
   AppResources.reset ();

   // Show login screen
   LoginScreen loginScreen = new LoginScreen(this);
   if (errorMessage != null)
   {
      // Show the error first, then the login screen
      AlertForm form = new AlertForm(0, AlertType.ERROR,
            "Error", errorMessage, null);
      form.show(getDisplay(), loginScreen.screen);
   }
   else
   {
      // Switch to login screen
      this.getDisplay().setCurrent(loginScreen.screen);
   }

   // Dispose of the tab manager
   if (this.controller != null)
   {
      this.controller.disposeAll();
      this.controller = null;
   }

   // Dispose of the image loader
   if (this.imageLoader != null)
   {
      this.imageLoader.release();
      this.imageLoader = null;
   }
}

/**
 * Terminates the entire application and leaves it.
 */
public final void quit ()
{
   this.destroyApp(false);
   this.notifyDestroyed();
}

/**
 * On the first call shows the splash screen; afterwards calls showMenu on the
 * current tab.
 */
public final void startApp()
{
   if (firstStart)
   {
      firstStart = false;

      GatewayUrls.resetGateways();
      AppResources.reset();

      // Show splash screen
      SplashCanvas spot = new SplashCanvas(this);
      getDisplay().setCurrent(spot);
   }
   else if (this.controller != null)
   {
      this.controller.currentTab.showMenu();
   }
}

/**
 * Called when the application is destroyed.
 */
public final void destroyApp (boolean flag)
{
   // Release the tab manager
   if (this.controller != null)
   {
      this.controller.disposeAll();
      this.controller = null;
   }

   // Release the image loader
   if (this.imageLoader != null)
   {
      this.imageLoader.release();
      this.imageLoader = null;
   }
}

/**
 * Nothing to do when paused.
 */
public final void pauseApp ()
{
}

/**
 * Returns the home page the browser loads.
 */
public final Url getHomeUrl ()
{
   return this.buildUrl("http://user.skylark.example/", null, null);
}

/**
 * Returns the signup page the browser loads, with prefilled username and
 * password values.
 * 
 * @param prefillUser Username value to add to query string, may be null.
 * @param prefillPass Password value to add to query string, may be null.
 */
public final Url getSignupUrl (String prefillUser, String prefillPass)
{
   return this.buildUrl("http://user.skylark.example/signup/",
         prefillUser,
         prefillPass);
}

/**
 * Returns the 'tell friend' page the browser loads.
 */
public final Url getFriendUrl ()
{
   return this.buildUrl("http://user.skylark.example/tell_friend/", null, null);
}

/**
 * Generic url builder method for internal use.
 */
private final Url buildUrl (String location, String user, String pass)
{
   QueryBuilder query = new QueryBuilder();

   // Add key/value pairs
   if (user != null)
   {
      query.add("user", user);
   }
   if (pass != null)
   {
      query.add("password", pass);
   }

   // If a Norvofen-Download-Request-Id attribute is present, send it to server
   // as well.
   String downloadReqId = this.getAppProperty(
         "Norvofen-Download-Request-Id");
   if (downloadReqId != null)
   {
      query.add("download_request_id", downloadReqId);
   }

   // Try to build and return object
   if (query.build().length() > 0)
   {
      return new Url(location + "?" + query.build());
   }
   else
   {
      return new Url(location);
   }
}
}
