package unnamed;

/**
 * A started load, as PageLoader.load returns it.
 */
public interface Listener
{
    void cancel();
}
