package unnamed;

/**
 * cancel does nothing; usable wherever a Listener is required but no action wanted.
 */
public class NoOpListener implements Listener {
   public void cancel() {
   }
}
