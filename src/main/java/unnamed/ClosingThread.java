package unnamed;

import com.norvofen.ui.Application;

import javax.microedition.lcdui.Display;

/**
 * Shows a progress form for the tab, animates it briefly and then closes the tab on this thread.
 */
public class ClosingThread extends Thread {
    private Application app;
    private BrowserTab host;
    private FormScreen statusForm;
    private GaugeItem progressGauge;
    
    public ClosingThread(Application app, BrowserTab host) {
        this.app = app;
        this.host = host;
        this.statusForm = new FormScreen(host.getUrl());
        PageUtils.applyDefaultBackground(statusForm);
        String title = new StringBuffer()
            .append("Closing ")
            .append(host.getUrl())
            .append("...")
            .toString();
        
        this.progressGauge = new GaugeItem(title, false, 100, 0);
        this.statusForm.add(progressGauge);
    }
    
    public void run() {
        try {
            // 15 steps of 13 ms take about 0.2 s. The gauge shows 0, 6, 13 and so on up to 93.
            for (int step = 0; step < 15; step++) {
                progressGauge.setValue((step * 100 / 15));
                Thread.sleep(13);
            }
        }
        catch (InterruptedException ex) {}
        // This runs even after an interruption, so the tab is always closed.
        this.host.close();
    }
    
    public void showAndStart(Display display) {
        PageUtils.show(display, statusForm);
        start();
    }
}
