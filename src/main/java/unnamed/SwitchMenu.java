/*
 * Shows a list of the URLs of every open document except the default one, and switches to the
 * document the user picks. show records the display and the screen to return to. commandAction
 * uses them when Back is pressed or nothing is selected, so show has to run before any command
 * arrives.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class SwitchMenu implements CommandListener {
	private DocumentTabs manager;
	private ChoiceList menu;
	
	private Display display;
	private Displayable previous;

	//Some commands:
	private static final Command selectCommand = new Command("Select", Command.SCREEN, 0);
	private static final Command backCommand = new Command("Back", Command.BACK, 1);
	
	public SwitchMenu(DocumentTabs manager) {
		this.manager = manager;
		menu = new ChoiceList("Switch to..", Choice.IMPLICIT);
		menu.setCommandListener(this);		
		menu.addCommand(backCommand);		
		display = null;
		previous = null;
		
		//Add all documents:
		BrowserTab[] documents = this.manager.getDocuments();

		for(int i = 0; i < documents.length; i++) {
			//Skip the default document:
			if(documents[i] == this.manager.getDefaultDocument())
				continue;
			
			// Only the URL text is stored, with no image, so the entry text is all commandAction
			// has to find the document again.
			menu.appendItem(documents[i].getUrl(), null);
		}

		//Select the second item if we have at least two items in the switch menu:
		if(menu.size() > 1)
			menu.setSelectedIndex(1, true);
		
		//Add the select command if the app property asks for it:
		if(menu.size() > 0) {
			// The value is lowercased before the comparison, so YES or Yes also add the extra
			// Select command.
			String value = manager.getApp().getAppProperty("Norvofen-Select-Menu-Item");

			if(value != null && value.toLowerCase().compareTo("yes") == 0)
				menu.addCommand(selectCommand);
		}
	}
	
	public void show(Display display, Displayable previous) {
		this.display = display;
		this.previous = previous;
		
		display.setCurrent(menu);
	}

	public void commandAction(Command c, Displayable s) {
		if(c == ChoiceList.selectCommand || c == selectCommand) {					
			if(menu.getSelectedIndex() != -1) {
				// The URL text itself is the key for the document lookup, since the list holds no
				// other reference to the document.
				String url = menu.getItemText(menu.getSelectedIndex());
				
				manager.getDocument(url).show();
			} else
				PageUtils.show(display, previous);
		} else if(c == backCommand)
			PageUtils.show(display, previous);
	}
	
}
