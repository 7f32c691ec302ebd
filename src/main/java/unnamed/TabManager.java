/*
 * Keeps the list of page sessions (tabs) in most-recently-used order, with index 0 at the front. A
 * home tab with an empty title is created first. Tabs are found by title, ignoring case, and a
 * missing tab can be created at the front. Selecting a tab moves it to the front. Closing a tab
 * cancels its load and activates the front tab, and closing the home tab quits the application.
 * Every method is synchronized on the manager.
 */
package unnamed;

import java.util.Vector;

import spot.handset.java.ui.Application;

public final class TabManager
{
    public Application application;
    private Vector tabs;
    public PageSession homeTab;
    public PageSession currentTab;

    public TabManager(Application a)
    {
        application = a;
        tabs = new Vector(16);
        homeTab = new PageSession(this, "");
        tabs.addElement(homeTab);
        // No tab is current until selectTab or closeTab sets one.
        currentTab = null;
    }

    /**
     * Cancels the load of every tab, but the tabs stay in the list.
     */
    public synchronized final void disposeAll()
    {
        for (int i = 0; i < tabs.size(); i++)
        {
            PageSession p = (PageSession)tabs.elementAt(i);
            p.cancelLoad();
        }
    }

    /**
     * Returns a copy of the list in its current order, so callers can loop over it while tabs are
     * added or removed.
     */
    public synchronized final PageSession[] getTabs()
    {
        PageSession[] a = new PageSession[tabs.size()];
        for (int i = 0; i < tabs.size(); i++)
            a[i] = (PageSession)tabs.elementAt(i);
        return a;
    }

    public synchronized final PageSession getTab(String name)
    {
        return findTab(name, true);
    }

    public synchronized final PageSession findTab(
        String name, boolean createIfMissing)
    {
        String lowerName = name.toLowerCase();
        for (int i = 0; i < tabs.size(); i++)
        {
            PageSession p = (PageSession)tabs.elementAt(i);
            // The first title that matches ignoring case is returned. For example, "News" and
            // "news" find the same tab.
            if (p.title.toLowerCase().compareTo(lowerName) == 0)
                return p;
        }
        if (createIfMissing)
        {
            PageSession p = new PageSession(this, name);
            // A new tab goes to the front, as if it had just been used.
            tabs.insertElementAt(p, 0);
            return p;
        }
        return null;
    }

    public synchronized final void selectTab(PageSession p)
    {
        // A tab not in the list is ignored, and currentTab stays as it was.
        if (tabs.contains(p))
        {
            currentTab = p;
            tabs.removeElement(p);
            tabs.insertElementAt(p, 0);
            p.showMenu();
        }
    }

    public synchronized final void closeTab(PageSession p)
    {
        if (p == homeTab)
        {
            application.quit();
        }
        else
        {
            tabs.removeElement(p);
            p.cancelLoad();

            if (currentTab == p)
                currentTab = null;
            // After a close, the front tab becomes current and is activated. If no tab is current
            // and none is left, currentTab stays null.
            if (currentTab == null && tabs.size() > 0)
            {
                currentTab = (PageSession)tabs.elementAt(0);
                currentTab.activate();
            }
        }
    }
}
