/*
 * Chooses and prepares the PageView for the current response of a Tab. createRenderer picks a page
 * directly for special URLs and for PNG images. For HTML, XHTML and the multimedia type it parses
 * the body with an XmlLoader whose listener starts out as this builder, so the head's stylesheet
 * link selects the view while title and meta tags are collected. When the outermost head closes
 * with a view chosen, the builder hands it the title and refresh settings and makes it the
 * parser's listener, so the rest of the document goes to that view. Every other outcome yields an
 * UnsupportedPage.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * PageBuilder creates a PageView by examining the markup document header.
 *
 */
public final class PageBuilder implements ParserListener {

    /**
     * The Tab.
     */
    private Tab context;

    /**
     * The XML document parser used to parse the document.
     */
    private XmlLoader parser;

    /**
     * The page view that will be initialized from the parsed document.
     */
    private PageView renderer;

    /**
     * Tracks the nesting depth of the head.
     */
    private int headDepth;

    /**
     * Counts the title tags seen.
     */
    private int titleDepth;

    /**
     * Holds the collected title text.
     */
    public StringBuffer titleText;

    /**
     * The URL to refresh to, if any.
     */
    public Url refreshUrl;

    /**
     * The delay in milliseconds before refreshing.
     */
    public int refreshDelay;

    /**
     * PageBuilder constructor.
     */
    public PageBuilder(Tab tab) {
        context = tab;
        parser = new XmlLoader();
        // The builder receives parser events first, and endElement later redirects them to the
        // chosen renderer.
        parser.listener = this;
        renderer = null;
        headDepth = 0;
        titleDepth = 0;
        titleText = null;
        refreshUrl = null;
        refreshDelay = 0;
    }

    /**
     * Parse a document and return the discovered PageView type.
     */
    public final PageView createRenderer() {
        try {
            String u = context.browser.current.url.spec;
            String ct = context.browser.current.response.contentType;
            // A null content type leaves renderer null, so the fallback below returns an
            // UnsupportedPage.
            if (ct != null) {
                // Special URLs are matched before the content type. These pages are not parsed, so
                // endDocument is called here to let them finish building.
                if (u.compareTo("about:blank") == 0) {
                    context.browser.clearHistory();
                    renderer = new FormPage(context);
                    renderer.endDocument();
                } else if (u.compareTo("about:unsupported") == 0) {
                    /* do nothing - return an UnsupportedPage */
                } else if (ct.indexOf("image/png") == 0) {
                    renderer = new ImagePage(context);
                    renderer.endDocument();
                } else if (ct.indexOf("text/html") == 0 || ct.indexOf("application/xhtml+xml") == 0) {
                    // Each indexOf(...) == 0 test checks that the content type starts with that
                    // type, so parameters such as a charset after it still match. Parsing fires
                    // the startElement and other callbacks below, which may set renderer. A
                    // ParseException is swallowed and keeps any renderer already chosen.
                    try {
                        parser.parse(new ByteArrayInputStream(context.browser.current.response.body));
                    } catch (ParseException e2) {
                        /* return UnsupportedPage */
                    }
                } else if (ct.indexOf("x-application/norvofen-multimedia") == 0) {
                    try {
                        byte[] content = context.browser.current.response.body;
                        // Only the leading part of the body is parsed. The loop stops after the
                        // first NUL byte, so contentZero ends one past it, or at the full length
                        // when there is none. For the bytes a, b, c, NUL, x it ends at 4, and four
                        // bytes are parsed.
                        int contentZero = 0;
                        while (contentZero < content.length) {
                            if (content[contentZero++] == '\0') {
                                break;
                            }
                        }
                        // The view is chosen before parsing, so link tags in the head can't
                        // replace it, but the head still supplies its title and refresh settings.
                        renderer = new MediaPage(context);
                        parser.parse(new ByteArrayInputStream(content, 0, contentZero));
                    } catch (ParseException e2) {
                        /* return UnsupportedPage */
                    }
                }
            }
        } catch (Throwable t) {
            /* return UnsupportedPage */
            renderer = null;
        }
        // Any exception during selection or parsing, and any branch that chose nothing, ends here.
        // The UnsupportedPage also gets endDocument because the parser does not feed it.
        if (renderer == null) {
            renderer = new UnsupportedPage(context);
            renderer.endDocument();
        }

        return renderer;
    }

    /**
     * Nothing is built here; if no view took over, createRenderer's fallback supplies the page.
     */
    public final void endDocument() {
        /* Do nothing */
    }

    public final void startElement(String tag, TagAttributes attrs) {
        if (tag.compareTo("head") == 0) {
            headDepth += 1;
        } else if (tag.compareTo("link") == 0 && renderer == null) {
            // Only the first recognized stylesheet link picks the view, because the test above
            // requires renderer to still be null. Theme names are matched as substrings of href,
            // in this order.
            String href = attrs.getAttribute("href");
            if (attrs.getAttribute("rel").compareTo("stylesheet") == 0) {
                if (href.indexOf("spot-default.css") != -1) {
                    renderer = new FormPage(context);
                } else if (href.indexOf("spot-list.css") != -1) {
                    renderer = new ListPage(context, false);
                } else if (href.indexOf("spot-doublelist.css") != -1) {
                    renderer = new ListPage(context, true);
                } else if (href.indexOf("spot-textform.css") != -1) {
                    renderer = new FormRenderer(context);
                } else if (href.indexOf("spot-text.css") != -1) {
                    renderer = new TextRenderer(context);
                } else if (href.indexOf("spot-") != -1 && href.indexOf(".css", href.indexOf("spot-") + 5) != -1) {
                    // Any other theme, meaning an href with .css somewhere after spot-, such as
                    // spot-gallery.css, is marked unsupported. Other stylesheets leave renderer
                    // null, so a later link may still match.
                    renderer = new UnsupportedPage(context);
                }
            }
        } else if (tag.compareTo("title") == 0) {
            // The buffer is created only when an outermost title is entered, so nested titles
            // share it, while a later separate title starts a fresh one.
            if (titleDepth++ == 0) {
                titleText = new StringBuffer();
            }
        } else if (tag.compareTo("meta") == 0) {
            String content = attrs.getAttribute("content");
            if (attrs.getAttribute("http-equiv").compareTo("refresh") == 0) {
                try {
                    // A content of 5;url=next.html gives 5 and then 5000 ms, plus the text after
                    // url= resolved against the current URL. Without a semicolon the whole content
                    // must be the number. A non-numeric delay or a bad URL clears both values.
                    if (content.indexOf(';') == -1) {
                        refreshDelay = Integer.parseInt(content);
                    } else {
                        refreshDelay = Integer.parseInt(content.substring(0, content.indexOf(';')));
                    }
                    refreshDelay *= 1000;
                    if (content.indexOf("url=") != -1) {
                        refreshUrl = Url.resolve(context.browser.current.url,
                                new Url(content.substring(content.indexOf("url=") + 4)));
                    }
                } catch (NumberFormatException e) {
                    refreshDelay = 0;
                    refreshUrl = null;
                } catch (MalformedUrlException e) {
                    refreshDelay = 0;
                    refreshUrl = null;
                }
            } else if (attrs.getAttribute("name").compareTo("spot-history") == 0) {
                if (content.compareTo("clear") == 0) {
                    context.browser.clearHistory();
                }
            } else if (attrs.getAttribute("name").compareTo("spot-reload") == 0) {
                Tab tab;
                // Reloads the tab the app returns for the content name, skipping a null result and
                // this tab itself.
                if ((tab = context.app.findOrCreateTab(content, false)) != null && tab != context) {
                    tab.browser.reload();
                }
            } else if (attrs.getAttribute("name").compareTo("spot-window") == 0) {
                // close removes this tab from the app, and activate adds it back only when it is
                // not already the current tab.
                if (content.compareTo("close") == 0) {
                    context.removeFromApp();
                } else if (content.compareTo("activate") == 0 && context != context.app.currentTab) {
                    context.addToApp();
                }
            } else if (attrs.getAttribute("name").compareTo("spot-alert") == 0) {
                // Plays the named alert sound on the display; unknown names are ignored.
                Display display = context.app.app.getDisplay();
                if (content.compareTo("alarm") == 0) {
                    AlertType.ALARM.playSound(display);
                } else if (content.compareTo("confirmation") == 0) {
                    AlertType.CONFIRMATION.playSound(display);
                } else if (content.compareTo("error") == 0) {
                    AlertType.ERROR.playSound(display);
                } else if (content.compareTo("warning") == 0) {
                    AlertType.WARNING.playSound(display);
                } else if (content.compareTo("info") == 0) {
                    AlertType.INFO.playSound(display);
                }
            }
        }
    }

    public final void endElement(String tag) {
        if (tag.compareTo("head") == 0) {
            headDepth -= 1;
            // When the outermost head closes with a view chosen, the view gets the title and the
            // refresh delay and URL, then becomes the parser's listener, so body events bypass
            // this builder. Without a view the builder keeps listening, and the result is an
            // UnsupportedPage.
            if (headDepth == 0 && renderer != null) {
                if (titleText != null) {
                    renderer.setTitle(titleText.toString());
                }
                renderer.setPage(refreshDelay, refreshUrl);
                parser.listener = renderer;
            }
        } else if (tag.compareTo("title") == 0) {
            titleDepth -= 1;
        }
    }

    public final void characters(String s) {
        // Title text is gathered only inside a title, with 20 passed as the length limit.
        if (titleDepth > 0) {
            TextUtils.appendCollapsed(titleText, s, 20);
        }
    }
}
