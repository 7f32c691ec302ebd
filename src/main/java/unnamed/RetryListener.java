package unnamed;

/**
 * The Retry answer of a tab's network-error dialog: loads the failed URL again in that tab.
 */
public class RetryListener implements Runnable
{
    private BrowserTab tab;
    private Url url;

    public RetryListener(BrowserTab tab, Url url)
    {
        this.tab = tab;
        this.url = url;
    }

    public void run()
    {
        tab.load(url);
    }
}
