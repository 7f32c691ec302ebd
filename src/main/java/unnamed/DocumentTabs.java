/*
 * Tracks an Application's open BrowserTab objects in a vector kept in recency order. A default tab
 * is created first, and closing it exits the application instead of removing it. findDocument
 * matches URLs case-insensitively and can create a new tab at the front. activate moves an
 * existing tab to the front and resumes it. closeDocument pauses the removed tab and, when none is
 * active, promotes the front tab.
 */
package unnamed;

import com.norvofen.ui.Application;

import java.util.Vector;

public final class DocumentTabs {
  private Application app;

  /**
   * Most recent first: tabs created by findDocument and tabs passed to activate go to index 0.
   */
  private java.util.Vector documents;

  private BrowserTab defaultDocument;

  private BrowserTab activeDocument;

  public DocumentTabs(Application app) {
    this.app = app;
    documents = new Vector(16);
    defaultDocument = new BrowserTab(this, "");
    documents.addElement(defaultDocument);
    // The default tab is listed but stays inactive until activate is called.
    activeDocument = null;
  }

  public final Application getApp() {
    return app;
  }

  public final BrowserTab getDefaultDocument() {
    return defaultDocument;
  }

  public final synchronized void pauseAll() {
    for (int d = 0; d < documents.size(); ++d) {
      ((BrowserTab) documents.elementAt(d)).pause();
    }
  }

  public final synchronized BrowserTab getActiveDocument() {
    return activeDocument;
  }

  /**
   * Builds a new array, so callers can iterate without holding this object's lock.
   */
  public final synchronized BrowserTab[] getDocuments() {
    BrowserTab[] result = new BrowserTab[documents.size()];
    for (int i = 0; i < documents.size(); ++i)
      result[i] = (BrowserTab) documents.elementAt(i);
    return result;
  }

  public final synchronized BrowserTab getDocument(String dest) {
    return findDocument(dest, true);
  }

  public final synchronized BrowserTab findDocument(String dest, boolean create) {
    String destKey = dest.toLowerCase();
    for (int d = 0; d < documents.size(); ++d) {
      BrowserTab document = (BrowserTab) documents.elementAt(d);
      if (document.getUrl().toLowerCase().compareTo(destKey) == 0) {
        return document;
      }
    }

    if (create) {
      BrowserTab result = new BrowserTab(this, dest);
      documents.insertElementAt(result, 0);
      return result;
    } else {
      return null;
    }
  }

  public final synchronized void activate(BrowserTab document) {
    if (documents.contains(document)) {
      activeDocument = document;
      documents.removeElement(document);
      documents.insertElementAt(document, 0);
      document.resume();
    }
  }

  public final synchronized void closeDocument(BrowserTab document) {
    if (document == defaultDocument) {
      app.exit();
    } else {
      documents.removeElement(document);

      document.pause();

      if (activeDocument == document) {
        activeDocument = null;
      }

      // Also runs when no tab was active before the close, so the front tab becomes active and is
      // shown; an empty list leaves nothing active.
      if (activeDocument == null) {
        if (documents.size() > 0) {
          activeDocument = (BrowserTab) documents.elementAt(0);
          activeDocument.show();
        }
      }
    }
  }

  public final synchronized void reloadPreviousDocument() {
    // Index 1 is the tab just behind the front one in recency order.
    if (documents.size() > 1) {
      ((BrowserTab) documents.elementAt(1)).reloadAfter(1);
    }
  }
}
