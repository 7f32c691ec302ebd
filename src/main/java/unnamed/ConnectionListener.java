package unnamed;

/**
 * Download progress of a fetch, in percent.
 */
public interface ConnectionListener
{
    void onProgress(int percentage);
}
