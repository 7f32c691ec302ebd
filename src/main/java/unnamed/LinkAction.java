/*
 * Thread that shows a "Closing..." form with a gauge, advances the gauge over about 200 ms, and
 * then closes the session. Call show only once, because it starts this thread.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import spot.handset.java.ui.Application;

public final class LinkAction extends Thread {
    private PageSession session;
    private Form form;
    private Gauge gauge;

    public LinkAction(Application app, PageSession session) {
        this.session = session;
        form = new Form(session.title);
        gauge = new Gauge("Closing...", false, 100, 0);
        form.append(gauge);
    }

    public final void run() {
        try {
            for (int i = 0; i < 20; ++i) {
                // i runs from 0 to 19, so the gauge shows 0, 5, ... up to 95 before close.
                gauge.setValue(i * 100 / 20);
                Thread.sleep(10);
            }
        }
        catch (InterruptedException e) {
            // ignored
        }
        // Reached even when the sleep is interrupted, so the session is still closed.
        session.close();
    }

    public final void show(Display display) {
        display.setCurrent(form);
        start();
    }
}
