package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.HttpConnection;

/**
 * Manages the navigation in a session by sending the requests and maintaining
 * the page content and history
 * 
 *
 */
public final class PageNavigator {
    /**
     * The interface used to interact with the UI
     */
    private PageSession listener;

    /**
     * The page session data that were used when creating the navigator
     */
    private ConnectionFactory config;

    /**
     * The connection that still waits for the response
     */
    private Fetcher loader;

    /**
     * The page that was requested most recently and is still navigated to
     */
    private PageState pendingPage;

    /**
     * The page that was requested most recently and was already received
     */
    public PageState currentPage;

    /**
     * Flag if currentPage does not match the current MIDP ui
     */
    public boolean navigated;

    /**
     * The call up history of previously requested pages
     */
    private History history;

    /**
     * The call up history after the loadTask was executed successfully
     */
    private History pendingHistory;

    /**
     * The schedualer for tasks to laod the next page
     */
    public Timer timer;

    /**
     * The currently scheduled task for loading the next page
     */
    public TimerTask loadTask;

    /**
     * Creates a new navigator for a given session using the given browser
     * identity
     * 
     * @param listener
     *        the listener that is notified about progress and results
     * @param userAgent
     *        the user agent string to send to the gateway
     * @param username
     *        the username that is sent to the gateway
     * @param password
     *        the password that is sent to the gateway
     */
    public PageNavigator(PageSession listener, String userAgent, String username,
            String password) {
        this.listener = listener;
        this.config = new ConnectionFactory(userAgent, username, password);
        this.loader = null;
        this.currentPage = new PageState(new Url("about:blank"));
        this.navigated = false;
        this.history = new History();
        this.pendingHistory = null;
        // One timer thread runs every load in turn; shutdown cancels it and the navigator cannot
        // schedule loads afterwards.
        this.timer = new Timer();
        this.loadTask = null;
    }

    /**
     * Cancels any requests that are going on in the background and stops the
     * worker thread
     */
    public final synchronized void shutdown() {
        cancelPending();
        // After this, timer.schedule throws, so no navigation may be started once shut down.
        timer.cancel();
    }

    /**
     * Adds an entry to the call up history
     * 
     * @param destination
     *        the entry to add
     */
    public final synchronized void addEntry(String destination) {
        history.addUrl(destination);
    }

    /**
     * Sends a navigation request for a specific page and opens the new page
     * after the content could be received. If any pending loads are running
     * then they are canceled without showing (all) their rendered content.
     * 
     * @param dest
     *        the url of the new page to navigate to
     */
    public final synchronized void navigate(Url dest) {
        scheduleLoad(dest, 0);
    }

    /**
     * Sends a navigation request for a specific page and opens the new page
     * after the content could be received
     * 
     * @param dest
     *        the url of the new page to show
     * @param delay
     *        the number of milliseconds to wait before the request is started
     */
    private synchronized void scheduleLoad(Url dest, int delay) {
        cancelPending();
        pendingHistory = new History(history);
        // The initial about:blank page is not recorded when the history is empty, so the user
        // cannot go back to the blank start page.
        if (!pendingHistory.isEmpty()
                || currentPage.url.url
                        .compareTo("about:blank") != 0) {
            pendingHistory.addPage(currentPage);
        }
        pendingPage = new PageState(dest);
        loader = config.openConnection(dest);
        loadTask = new TimerTask() {
            public final void run() {
                performLoad(false);
            }
        };
        timer.schedule(loadTask, delay);
    }

    /**
     * Navigates to the previous page
     */
    public final synchronized void goBack() {
        navigateBack(1);
    }

    /**
     * Navigates to a previous page. The given number of history entries is
     * taken off the history and the last one of them becomes the current
     * page. Any pending request is canceled. If the history is empty or the
     * number is not positive then the current page stays.
     * 
     * @param prev
     *        the number of history entries to go back
     */
    public final synchronized void navigateBack(
            int prev) {
        cancelPending();
        listener.setFinished(true);

        // A pendingHistory at least as long as history cannot be the leftover of an earlier
        // partial step back, so it starts again from a copy of the committed history.
        if (pendingHistory == null
                || pendingHistory.size() >= history
                        .size()) {
            pendingHistory = new History(history);
        }

        PageState newPage = null;
        // Stops early when the history runs out, so a prev larger than the size lands on the
        // oldest entry; prev of zero or less leaves newPage null.
        while (!pendingHistory.isEmpty() && prev > 0) {
            newPage = pendingHistory.lastPage();
            pendingHistory.removeLast();
            prev--;
        }

        // Nothing was taken off, so the current page and history stay as they are.
        if (newPage == null) {
            return;
        }

        listener.saveMenu();
        currentPage = newPage;
        navigated = true;
        history = pendingHistory;
        pendingHistory = null;
        listener.restoreMenu();
    }

    /**
     * Sends the request for the current page again. If any request is running at
     * that moment then it is canceled without showing its content.
     */
    public final synchronized void reload() {
        scheduleReload(0);
    }

    /**
     * Sends a repeated request for the current page and opens the page again
     * after the content could be received. This also cancels any pending
     * loads.
     * 
     * @param delay
     *        the number of milliseconds to wait before the request is started
     */
    public final synchronized void scheduleReload(int delay) {
        cancelPending();
        // A reload keeps the history as it is and does not push the current page.
        pendingHistory = new History(history);
        pendingPage = currentPage;
        // The post data is resent, so reloading a page from a form repeats the submission.
        String postData = currentPage.response.postData;
        Url src = currentPage.url;
        loader = config.openConnection(src, postData);
        loadTask = new TimerTask() {
            public final void run() {
                performLoad(true);
            }
        };
        timer.schedule(loadTask, delay);
    }

    /**
     * Sends a navigation request for a specific page after a given delay and
     * opens the new page after the content could be received
     * 
     * @param dest
     *        the url of the new page to show
     * @param delay
     *        the number of milliseconds to wait before the request is started
     */
    public final synchronized void navigateAfter(Url dest,
            int delay) {
        cancelPending();
        pendingHistory = new History(history);
        // With no delay the current page is not recorded, so an immediate redirect replaces it in
        // history instead of adding a step; a delayed one adds it.
        if (delay > 0) {
            if (!pendingHistory.isEmpty()
                    || currentPage.url.url
                            .compareTo("about:blank") != 0) {
                pendingHistory.addPage(currentPage);
            }
        }
        pendingPage = new PageState(dest);
        loader = config.openConnection(dest);
        loadTask = new TimerTask() {
            public final void run() {
                performLoad(false);
            }
        };
        timer.schedule(loadTask, delay);
    }

    /**
     * Runs on the timer thread. The fetch happens outside the lock so navigate, cancelPending or
     * navigateBack can run while it blocks; the state is read before the fetch and checked again
     * after it.
     */
    private void performLoad(boolean replace) {
        String message = null;
        boolean showOk = false;
        boolean showAuth = false;

        PageState newPage;
        Fetcher newLoader;
        Response newResponse = null;
        synchronized (this) {
            if (pendingPage == null || loader == null) {
                return;
            }
            // The flag passed is the replace argument, so a reload reports true and a new page
            // reports false.
            listener.setFinished(replace);
            newPage = pendingPage;
            newLoader = loader;
        }

        try {
            Response response = newLoader.fetch(this);
            // A 304 keeps the earlier response of the page, so a reload of unchanged content still
            // shows the old body.
            if (response.statusCode != HttpConnection.HTTP_NOT_MODIFIED) {
                newResponse = response;
            }
            // Only statuses below 400, including 304, commit the page; 4xx and 5xx fall through to
            // the load error like a network failure.
            if (response.statusCode < 400) {
                showOk = true;
            }
        } catch (AuthException e) {
            message = e.getMessage();
            showAuth = true;
        } catch (NetworkException e) {
            // reported below as a load error
        }

        synchronized (this) {
            // A newer request or a cancel replaced or cleared pendingPage or loader while the
            // fetch ran, so this result is stale and must not touch history or the current page.
            if (newPage != pendingPage || newLoader != loader) {
                return;
            }
            pendingPage = null;
            loader = null;
            loadTask = null;

            if (showAuth) {
                pendingHistory = null;
                navigated = true;
                listener.logoutWithError(message);
                return;
            }

            if (showOk) {
                // The response, like the history, is taken only on success and only if this load
                // is still the current one, so a failed or stale reload leaves the page untouched.
                if (newResponse != null) {
                    newPage.response = newResponse;
                }
                history = pendingHistory;
                pendingHistory = null;
                listener.markFinished();
                listener.saveMenu();
                currentPage = newPage;
                navigated = false;
                listener.restoreMenu();
                return;
            }

            pendingHistory = null;
            navigated = true;
            listener.showLoadError();
        }
    }

    /**
     * Aborts the request that is currently running e.g. because the user wants
     * to navigate to a different page. If no request is running it does
     * nothing.
     */
    public final synchronized void cancelPending() {
        // Cleared first so a performLoad already running sees the change when it rechecks and
        // drops its result.
        pendingPage = null;

        if (loader != null) {
            // Failures while cancelling are ignored so that the remaining state is always reset.
            try {
                loader.cancel();
            } catch (Throwable e) {
            }
            loader = null;
        }
        if (loadTask != null) {
            try {
                loadTask.cancel();
            } catch (Throwable e) {
            }
            loadTask = null;
        }
        pendingHistory = null;
    }

    /**
     * Returns if the history of this navigator is empty
     * 
     * @return true if there are no pages in the history
     */
    public final synchronized boolean isHistoryEmpty() {
        return history.isEmpty();
    }

    /**
     * Clears the history of previous pages
     */
    public final synchronized void clearHistory() {
        history.clear();
    }

    /**
     * Report a progress step back to the UI. This is supposed to be called by
     * a Fetcher to report the progress in getting a request
     * 
     * @param progress
     *        The progress value to show to the user
     */
    public final void reportProgress(int progress) {
        // Not synchronized so a fetcher can report progress while another thread holds the
        // navigator lock.
        listener.showProgress(progress);
    }
}
