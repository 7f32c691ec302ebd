/*
 * Fallback page for content types no other view handles: an empty form that still carries the page
 * menu commands and takes its title from setTitle.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class UnsupportedPage extends PageView {

    // Page
    private Form form;

    // Constructor
    public UnsupportedPage(Tab tab) {
        // Superconstructor
        super(tab);

        // Create widget
        this.form = new Form("Unsupported page type");
        this.addMenuCommands();
        this.form.setCommandListener(this);
    }

    // Set title
    public final void setTitle(String title) {
        this.form.setTitle(title);
    }

    // Get displayable
    public final Displayable getDisplayable() {
        return this.form;
    }

    // Dummy enabled
    public final boolean isDummyEnabled() {
        return true;
    }
}
