/*
 * Renders a text page as a Form of StringItems. During parsing, the element and character
 * callbacks append text to one buffer and, in parallel, one style character per text character: a
 * space for plain text, or 1, 2 or 3 inside an h1, h2 or h3. Paragraph, heading and br tags add
 * line breaks in plain style. Text outside any paragraph or heading is dropped, as is everything
 * inside a div. endDocument then cuts the text into runs of equal style, makes one StringItem with
 * a matching font for each run, and releases the buffers.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * TextRenderer models a text narrative page with a Form.
 * Text pages correspond to theme "spot-text".
 *   
 */
public final class TextRenderer extends PageView {

    /**
     * The displayable LCDUI Form.
     */
    private Form form;

    /**
     * The concatenated text of multiple page elements, pre-formatted.
     */
    private StringBuffer textBuffer;

    /**
     * The styles of characters in the textBuffer, one character for each.
     */
    private StringBuffer styleBuffer;

    /**
     * Paragraph nesting depth.
     */
    private int paragraphDepth;

    /**
     * <h1> tag nesting depth.
     */
    private int heading1Depth;

    /**
     * <h2> tag nesting depth.
     */
    private int heading2Depth;

    /**
     * <h3> tag nesting depth.
     */
    private int heading3Depth;

    /**
     * Constructor
     */
    public TextRenderer(Tab tab) {
        super(tab);
        // The form starts with the tab's title, and setTitle later replaces it with the page's own
        // title.
        form = new Form(tab.title);
        addMenuCommands();
        form.setCommandListener(this);
        paragraphDepth = 0;
        heading1Depth = 0;
        heading2Depth = 0;
        heading3Depth = 0;
        textBuffer = new StringBuffer();
        styleBuffer = new StringBuffer();
    }

    /**
     * Sets the title of the Form.
     */
    public final void setTitle(String title) {
        form.setTitle(title);
    }

    public final Displayable getDisplayable() {
        return form;
    }

    public final boolean isDummyEnabled() {
        return true;
    }

    public final void endDocument() {
        super.endDocument();

        /* Split the text into runs of equal style, one StringItem each */
        textBuffer.append("\n");
        // The trailing plain newline keeps both buffers non-empty, so even a page with no text
        // yields one item.
        styleBuffer.append(" ");
        Font h1Font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font h2Font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font h3Font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        String s = textBuffer.toString();
        char theStyle;
        int segmentLen;
        // Each pass takes the run starting at i, growing segmentLen while the next style matches,
        // then advances i by that run. For the text Hi, two newlines and yo, styled 1, 1 and then
        // four spaces, the items are Hi in the h1 font and the rest in plain style.
        for (int i = 0; i < textBuffer.length(); i += segmentLen) {
            theStyle = styleBuffer.charAt(i);
            for (segmentLen = 1; i + segmentLen < s.length(); segmentLen++) {
                if (styleBuffer.charAt(i + segmentLen) != theStyle) {
                    break;
                }
            }
            String textSeg = s.substring(i, i + segmentLen);
            StringItem stringItem = new StringItem(null, textSeg);
            // LAYOUT_2 selects MIDP 2 layout rules for the item. Plain runs keep the default font
            // because the switch has no case for a space.
            stringItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
            switch (theStyle) {
                case '1':
                    stringItem.setFont(h1Font);
                    break;
                case '2':
                    stringItem.setFont(h2Font);
                    break;
                case '3':
                    stringItem.setFont(h3Font);
                    break;
            }
            form.append(stringItem);
        }
        // The buffers are released once the items exist.
        textBuffer = null;
        styleBuffer = null;
    }

    public final void startElement(String tag, TagAttributes attrs) {
        super.startElement(tag, attrs);
        if (this.isInsideDiv()) {
            return;
        }
        if (tag.compareTo("p") == 0) {
            paragraphDepth += 1;
        } else if (tag.compareTo("br") == 0) {
            textBuffer.append("\n");
            styleBuffer.append(" ");
        } else if (tag.compareTo("h1") == 0) {
            heading1Depth += 1;
        } else if (tag.compareTo("h2") == 0) {
            heading2Depth += 1;
        } else if (tag.compareTo("h3") == 0) {
            heading3Depth += 1;
        }
    }

    public final void endElement(String tag) {
        super.endElement(tag);
        if (this.isInsideDiv()) {
            return;
        }
        if (tag.compareTo("p") == 0) {
            // The depth guard ignores unmatched closing tags, but the line breaks are still
            // appended. Paragraphs, h1 and h2 end with a blank line, while h3 ends with a single
            // newline.
            if (paragraphDepth > 0) {
                paragraphDepth -= 1;
            }
            textBuffer.append("\n\n");
            styleBuffer.append("  ");
        } else if (tag.compareTo("h1") == 0) {
            if (heading1Depth > 0) {
                heading1Depth -= 1;
            }
            textBuffer.append("\n\n");
            styleBuffer.append("  ");
        } else if (tag.compareTo("h2") == 0) {
            if (heading2Depth > 0) {
                heading2Depth -= 1;
            }
            textBuffer.append("\n\n");
            styleBuffer.append("  ");
        } else if (tag.compareTo("h3") == 0) {
            if (heading3Depth > 0) {
                heading3Depth -= 1;
            }
            textBuffer.append("\n");
            styleBuffer.append(" ");
        }
    }

    public final void characters(String s) {
        super.characters(s);
        if (this.isInsideDiv()) {
            return;
        }
        // Text counts only inside a paragraph or a heading.
        if (paragraphDepth > 0 || heading1Depth > 0 || heading2Depth > 0
                || heading3Depth > 0) {
            // The style buffer grows by exactly as much as the text buffer gained, so the two keep
            // equal length whatever appendCollapsed adds.
            int initBufferLen = textBuffer.length();
            TextUtils.appendCollapsed(textBuffer, s, 8192);
            int finalBufferLen = textBuffer.length();
            String theStyle = " ";
            // The largest heading wins, so text inside both an h1 and an h3 is styled 1.
            if (heading1Depth > 0) {
                theStyle = "1";
            } else if (heading2Depth > 0) {
                theStyle = "2";
            } else if (heading3Depth > 0) {
                theStyle = "3";
            }
            for (int i = 0; i < finalBufferLen - initBufferLen; i++) {
                styleBuffer.append(theStyle);
            }
        }
    }
}
