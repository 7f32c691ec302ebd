/*
 * Thread that shows a form whose gauge climbs from 0 to 90 in ten 100 ms steps and then removes
 * the tab from the application. Call show once only, since a Thread can be started only once.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import spot.handset.java.ui.Application;

public final class ClosingProgress extends Thread {

    // Variables
    private Tab tab;
    private Form form;
    private Gauge gauge;

    // Constructor
    public ClosingProgress(Application app, Tab tab) {
        this.tab = tab;
        this.form = new Form(tab.title);
        this.gauge = new Gauge("Closing widget...", false, 100, 0);
        this.form.append(this.gauge);
    }

    // Run
    public final void run() {
        try {
            for(int i = 0; i < 10; i++) {
                this.gauge.setValue(i * 100 / 10);
                sleep(100);
            }
        } catch(InterruptedException e) {
        }
        // Reached even when the sleep is interrupted, so the tab is still removed.
        this.tab.removeFromApp();
    }

    // Show
    public final void show(Display display) {
        display.setCurrent(this.form);
        this.start();
    }
}
