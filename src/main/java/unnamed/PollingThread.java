/*
 * Drives the current canvas forever from a background loop, calling tick() and adjusting the pause
 * between calls. The pause is 100 ms while ticks return true. It becomes 500 ms after more than 10
 * false ticks in a row, or whenever no canvas is set.
 */
package unnamed;

public class PollingThread extends Thread {
    public void run() {
        int failures = 0;
        long timeToSleep = 100;
        
        while (true) {
            // Any exception, interruption included, is swallowed, so the loop never ends.
            try {
                Thread.sleep(timeToSleep);
                
                UiCanvas current = StyleRegistry.currentCanvas;
                if (current != null) {
                    if (current.tick()) {
                        timeToSleep = 100;
                        failures = 0;
                    }
                    else {
                        failures++;
                        // For example, the 11th false tick in a row raises the pause to 500 ms,
                        // and the next true tick brings it back to 100 ms.
                        if (failures > 10) {
                            timeToSleep = 500;
                            failures = 0;
                        }
                    }
                }
                else {
                    timeToSleep = 500;
                }
            }
            catch (InterruptedException ex) {} catch (Exception ex) {};
        }
    }
}
