/*
 * Shows a progress form while a browser tab closes. The constructor builds a form, titled with the
 * tab's URL, that holds a 0–100 gauge. showAndStart puts the form on screen and then starts this
 * thread. run advances the gauge in 15 short steps and then closes the tab.
 */
package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.lcdui.Display;

public class ClosingThread extends Thread {
    private Application app;
    private BrowserTab tab;
    private FormScreen statusForm;
    private GaugeItem progressGauge;
    
    public ClosingThread(Application app, BrowserTab tab) {
        this.app = app;
        this.tab = tab;
        this.statusForm = new FormScreen(tab.getUrl());
        PageUtils.applyDefaultBackground(statusForm);
        String title = new StringBuffer()
            .append("Closing ")
            .append(tab.getUrl())
            .append("...")
            .toString();
        
        this.progressGauge = new GaugeItem(title, false, 100, 0);
        this.statusForm.add(progressGauge);
    }
    
    public void run() {
        try {
            for (int step = 0; step < 15; step++) {
                // Integer division gives 0, 6, 13 … 93 for steps 0 to 14, so the gauge never
                // reaches 100 before the tab closes.
                progressGauge.setValue((step * 100 / 15));
                Thread.sleep(13);
            }
        }
        catch (InterruptedException ex) {}
        // This runs even when the sleep is interrupted and the remaining steps are skipped, so the
        // tab is always closed.
        this.tab.close();
    }
    
    public void showAndStart(Display display) {
        PageUtils.show(display, statusForm);
        start();
    }
}
