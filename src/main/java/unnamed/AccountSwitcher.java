/*
 * Builds a "Switch to" list holding every open tab except the home tab. show records the display
 * and the screen to return to. Choosing an entry brings the matching tab into the application
 * through findTab. Back, or a select with nothing chosen, returns to the saved screen. show must
 * run before any command arrives, because commandAction uses the saved display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class AccountSwitcher implements CommandListener
{
	private TabManager accounts;
	private List list;
	private Display display;
	private Displayable returnScreen;
	
	private static final Command selectCommand =
		new Command("Select", Command.SCREEN, 0);
	
	private static final Command backCommand =
		new Command("Back", Command.BACK, 1);

	public AccountSwitcher(TabManager accounts)
	{
super();
		this.accounts = accounts;
		
		this.list = new List("Switch to..", List.IMPLICIT);
		this.list.setCommandListener(this);
		this.list.addCommand(backCommand);
		
		this.display = null; // will be set in show()
		this.returnScreen = null; // will be set in show()
		
		// The list is filled once from a snapshot of the tabs, so tabs opened or closed later only
		// appear in a newly built switcher.
		Tab[] tabs = this.accounts.getTabs();
		int i;
		for (i = 0; i < tabs.length; i++)
		{
			if (tabs[i] != this.accounts.homeTab)
			{this.list.append(tabs[i].title, null);}
		}
		
		// Index 1 is the second non-home tab. With a single entry, the list keeps its own default
		// selection.
		if (this.list.size() > 1)
		// Select an account to switch to by default
		{this.list.setSelectedIndex(1, true);}
		
		if (this.list.size() > 0)
		{
			// An extra Select command is added only when the list has entries and this app
			// property equals "yes", ignoring case.
			String appPref = accounts.app.getAppProperty("Norvofen-Select-Menu-Item");
			if (appPref != null)
			{
				appPref = appPref.toLowerCase();
				if (appPref.compareTo("yes") == 0)
				{this.list.addCommand(selectCommand);}
			}
		}
	}

	/**
	 * Shows the Switch To menu to the user
	 */
	public final void show(Display display, Displayable returnScreen)
	{
		this.display = display;
		this.returnScreen = returnScreen;
		display.setCurrent(this.list);
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND || c == selectCommand)
		{
			if (this.list.getSelectedIndex() != -1)
			{this.accounts.findTab(
				this.list.getString(this.list.getSelectedIndex())
			).addToApp();}
			else
			// Nothing selected: go back to the previous screen
			{this.display.setCurrent(this.returnScreen);}
		}
		else if (c == backCommand)
		{this.display.setCurrent(this.returnScreen);}
	}
}
