/*
 * Shows a fixed error-message form as a page, with the menu commands inherited from PageMenu and
 * commands from the form routed back to this object.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class FallbackPage extends PageMenu {
    private Form errorForm;

    public FallbackPage(PageSession session) {
        super(session);
        errorForm = new Form("Page error");
        errorForm.append("Oops! There's a problem with the page you are trying to access. This could be because the server is temporarily down or there was an unsupported feature or this content has been removed permanently. Please try again later.");

        addMenuCommands();
        errorForm.setCommandListener(this);
    }

    // Overrides
    public final void setTitle(String s) {
        // The title is passed on to the form, whereas the image pages ignore titles.
        errorForm.setTitle(s);
    }

    public final Displayable getDisplayable() {
        return errorForm;
    }

    public final boolean isSpacerAllowed() {
        return true;
    }
}
